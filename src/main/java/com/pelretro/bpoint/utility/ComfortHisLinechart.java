/*
 * Draws a scrollable hourly line chart of one reading (temperature, humidity, CO2 or VOC) taken
 * from a Room's plan entries around a chosen date. setDataSource keeps the entries that fall
 * within a day either side of that date as Sample objects. Once ready is true, setChartType turns
 * those samples into 47 hourly timestamps and values and sets the axis range from the plan's
 * limits. onDraw then paints the grid, line, dots, range labels and a centre indicator with a
 * value bubble. A horizontal drag shifts the drawing, and on release the time under the centre
 * becomes the new date and the series is rebuilt. The geometry from onLayout must exist before
 * drawing or dragging, since columnWidth divides drag offsets.
 */
package com.pelretro.bpoint.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpointservice.model.Room;

import java.util.ArrayList;
import java.util.Calendar;

public class ComfortHisLinechart extends View {

    //----------コンストラクタ----------
    public ComfortHisLinechart(Context context, AttributeSet attrs) {
        // Only the Paints and the empty lists are set up here. Geometry waits for onLayout and
        // data waits for setDataSource, so onDraw does nothing until a data source exists and
        // chartType is non-zero.
        super(context, attrs);
        selectedDate = null;
        chartType = 0;
        minSampleCount = 48;
        dragging = false;
        int expectedSize = defaultCapacity;
        // ヘルパーの作成
        samples = new ArrayList<>(expectedSize);

        // Paintの初期化
        initPaints();
        // シリーズ用メモリの初期化
        expectedSize = pointCount;
        // Both series lists are sized for pointCount entries, which is how many fillSeries adds to
        // each.
        timestamps = new ArrayList<>(expectedSize);
        values = new ArrayList<>(expectedSize);
    }
    //----------プライベートメソッド----------
    private void initPaints() {
        // gridPaintの設定
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(3F);
        gridPaint.setStrokeCap(Paint.Cap.ROUND);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setColor(getResources().getColor(R.color.comfort_history_chart_bg_line));

        // dotPaintの設定
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(getResources().getColor(R.color.comfort_history_chart_dot_green));
        dotPaint.setStrokeWidth(1);
        dotPaint.setStrokeCap(Paint.Cap.ROUND);
        dotPaint.setStyle(Paint.Style.FILL);

        // textPaintの設定
        float fontSize = getResources().getDimensionPixelSize(R.dimen.Comfort_history_DateTime_Font);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(fontSize);
        textPaint.setStrokeWidth(2F);
        Rect textBounds = new Rect();
        // The bounds cover only the first character of the sample string, and half again is added
        // as spacing. For example, a glyph height of 20 px gives a labelHeight of 30, the height
        // onLayout gives each label row.
        textPaint.getTextBounds("10/10", 0, 1, textBounds);
        labelHeight = textBounds.height() * 3 / 2;

        // brokenLinePaintの設定
        brokenLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brokenLinePaint.setAntiAlias(true);
        brokenLinePaint.setStrokeWidth(3);
        brokenLinePaint.setStrokeCap(Paint.Cap.ROUND);
        brokenLinePaint.setStyle(Paint.Style.FILL);
        brokenLinePaint.setColor(getResources().getColor(R.color.comfort_history_chart_brokenline));

        // indicatorPaintの設定
        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStrokeWidth(3F);
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setColor(getResources().getColor(R.color.comfort_history_chart_indicator_line));

        // --------↓Bubbleの値と形だけを示す部品↓--------
        // tipTextPaintの設定
        float textSize = getResources().getDimensionPixelSize(R.dimen.Comfort_history_Indicator_Font);
        tipTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tipTextPaint.setAntiAlias(true);
        tipTextPaint.setStrokeWidth(4F);
        tipTextPaint.setStrokeCap(Paint.Cap.ROUND);
        tipTextPaint.setStyle(Paint.Style.FILL);
        tipTextPaint.setTextSize(textSize);
        tipTextPaint.setColor(getResources().getColor(R.color.backgroundColor));
        // tipBoxPaintの設定
        tipBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tipBoxPaint.setAntiAlias(true);
        // With FILL_AND_STROKE the 20 px stroke is centred on the outline, so the bubble reaches
        // 10 px beyond its RectF on every side.
        tipBoxPaint.setStrokeWidth(20F);
        tipBoxPaint.setStrokeCap(Paint.Cap.ROUND);
        tipBoxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tipBoxPaint.setColor(getResources().getColor(R.color.comfort_history_chart_dot_green));
        // tipDotPaintの設定
        tipDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tipDotPaint.setAntiAlias(true);
        tipDotPaint.setColor(getResources().getColor(R.color.comfort_history_chart_dot_green));
        tipDotPaint.setStrokeWidth(2F);
        tipDotPaint.setStrokeCap(Paint.Cap.ROUND);
        tipDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // --------↑Bubbleの値と形だけを示す部品↑--------
    }
    //----------オーバーライド----------
    // Sizeの再設定と位置の初期化を行うメソッド
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            int viewWidth = this.viewWidth = this.getWidth();
			// columnWidth is the spacing of one hour, a 24th of the width in integer division;
			// 1080 px gives 45. Shifting slot 0 left by 11 columns puts slot 23, the selected
			// hour, at 23*45 - 495 = 540, the centre, when there is no drag.
			columnWidth = viewWidth / 24;
            // ここではviewにレイアウトされた幅を1H 1ページ当たりのH数で割り当てる
            startOffset = 0 - columnWidth * 11;//スタート位置

            // ドラッグ時の上限
            minOffset = 0;
            // ドラッグ時の下限
            maxOffset = startOffset * 2;

			// ここの高さはDateLabelとHourLabel、そしてGraphが入るようにする
            this.topY = 0;
            // Rows stack up from the bottom edge, each labelHeight tall. Height 400 with
            // labelHeight 30 gives dateLabelY 370, hourLabelY 340, chart bottomY 310 and midY 295,
            // the level that minValue maps to.
            this.viewHeight = this.getHeight();
            this.dateLabelY = viewHeight-labelHeight;
            this.hourLabelY = this.dateLabelY-labelHeight;
            this.bottomY = this.hourLabelY - labelHeight;
            this.midY = this.bottomY - labelHeight / 2;

            // The max and min labels sit against the right edge, on the chart's top and bottom
            // lines.
            labelRightX = viewWidth;
            labelTopY = this.topY;
            labelBottomY = this.bottomY;
        }
        super.onLayout(changed, left, top, right, bottom);
    }
    // 描画作業
    @Override
    protected void onDraw(Canvas canvas) {
        if (dataSource == null)// データが見つからなかった時の処理
        {
            return;
        }
        // chartType 0 (modeNone) means no chart. Drawing also relies on fillSeries having put
        // pointCount entries into timestamps and values.
        if(this.chartType == 0)// グラフタイプが設定されなかった時も処理しない
        {
            return;
        }

        drawChart(canvas);
        drawLabels(canvas);
        drawDateTip(canvas);
    }
    // 実データを元にグラフを描くメソッド
    private void drawChart(Canvas canvas) {
        // ドラッグの差分によって、描画開始位置を決定する
		int start;// 描画開始位置
        // start is the x of slot 0: the resting offset plus the current drag, held between
        // maxOffset and minOffset. With columnWidth 45, start 0 puts slot 0 at the left edge, and
        // start -990 puts slot 46 at 46*45 - 990 = 1080, the right edge.
        int temp = startOffset + this.dragOffset;
        if (temp > minOffset)
        {
            temp = minOffset;
        }
        if (temp < maxOffset)
        {
            temp = maxOffset;
        }

        start = temp;

        Calendar calendar = Calendar.getInstance();

		int top = topY;
        int bottom = bottomY;
        canvas.drawLine(0, top, viewWidth, top, gridPaint);// 上線
        canvas.drawLine(0, bottom, viewWidth, bottom, gridPaint);// 下線

        float x_prev = -1.0f;
        float y_prev = -1.0f;
        int value_prev = -1;

        // Every slot gets a vertical grid line before its value is checked. An empty slot is
        // skipped, but x_prev is not reset, so the next plotted point is joined to the last
        // earlier one.
        for (int i = 0; i < pointCount; i++) {
            float x, y;
            // X軸の描画点をを計算する
            x = columnWidth * i + start;

            canvas.drawLine(x, topY, x, bottomY, gridPaint);// 縦線

            // 時間軸目盛りを入れる
            calendar.setTimeInMillis(timestamps.get(i));
            // ラベルを描く
            if (calendar.get(Calendar.HOUR_OF_DAY) % 2 == 0)
            {
                String str_hour = String.format("%d", calendar.get(Calendar.HOUR_OF_DAY) % 24);
                int labelWidth = measureTextWidth(textPaint, str_hour);// 時間単位の文字列の幅を図る
                canvas.drawText(str_hour, columnWidth * i + start - labelWidth / 2, hourLabelY, textPaint);
            }
            // wos is the vertical span left for data: three fifths of midY - topY, so 295 gives
            // 177.
            int wos = (midY - topY) * 3 / 5;// 折れ線グラフのワークスペース
            if (values.get(i) == -1) {
                continue;
            }
            else
            {
                // Equal bounds would divide by zero, so a flat range places every point halfway up
                // the span.
                if(maxValue == minValue)
                {
                    y = midY - wos / 2;
                }
                else
                {
                    // In integer math minValue maps to midY and maxValue maps to wos above it.
                    // With a range of 0..100, value 50 gives 295 - 177*50/100 = 207. Values
                    // outside the range land outside the span.
                    y = midY - wos * (values.get(i) - minValue) / (maxValue - minValue);
                }

                // The -1 sentinels mean no earlier point has been plotted yet.
                if (x_prev != -1 && y_prev != -1) {
                    canvas.drawLine(x, y, x_prev, y_prev, brokenLinePaint);
                }
                // ドットはドット色で描く
                if (isOverThreshold(values.get(i)))
                {
                    dotPaint.setColor(this.getResources().getColor(R.color.comfort_history_chart_dot_red) );
                }
                else
                {
                    dotPaint.setColor(this.getResources().getColor(R.color.comfort_history_chart_dot_green) );
                }
                // Dots whose x is 0 or less are not drawn here.
                if (x > 0) {
                    // 丸ドットだけ
                    canvas.drawCircle(x, y, dotRadiusValue, dotPaint);
                }
                // The segment just drawn runs over the previous dot, so that dot is drawn again on
                // top. Its colour comes from value_prev.
                if (x_prev >= 0) {
                    if (isOverThreshold(value_prev))
                    {
                        dotPaint.setColor(this.getResources().getColor(R.color.comfort_history_chart_dot_red));
                    }
                    else
                    {
                        dotPaint.setColor(this.getResources().getColor(R.color.comfort_history_chart_dot_green));
                    }
                    // 丸ドットだけ
                    canvas.drawCircle(x_prev, y_prev, dotRadiusValue, dotPaint);
                }
                x_prev = x;
                y_prev = y;
                value_prev = values.get(i);
            }
        }
    }
    // 軸上に目安ラベルを入れるメソッド
    private void drawLabels(Canvas canvas)
	{
        Rect bound = new Rect();
        Path path = new Path();
        // Both fields start at 0 and are -1 only if updateRange read -1 limits; in that case no
        // labels are drawn.
        if (maxValue == -1 && minValue == -1) {
            return;
        }

        String str_max = String.format("%d",maxValue);
        textPaint.getTextBounds(str_max, 0, str_max.length(), bound);
        int labelOffsetY = bound.height();
		int labelOffsetX = bound.width();
        // The max label ends half a column from the right edge, with its baseline 1.5 text heights
        // below the top line.
        canvas.drawText(str_max, labelRightX - labelOffsetX - columnWidth / 2, labelTopY + labelOffsetY * 3 / 2, textPaint);

        String str_min = String.format("%d",minValue);
        textPaint.getTextBounds(str_min, 0, str_min.length(), bound);
        labelOffsetY = bound.height();
		labelOffsetX = bound.width();
        // The min label's baseline sits half a text height above the bottom line.
        canvas.drawText(str_min, labelRightX - labelOffsetX - columnWidth / 2, labelBottomY - labelOffsetY / 2, textPaint);
    }
    // 中央のインジケータと日付、そして値の吹き出しを描くメソッド
    private void drawDateTip(Canvas canvas)
	{
        Calendar calendar = Calendar.getInstance();
        // インジケータを描く
        float x = viewWidth / 2, y0 = topY, y1 = bottomY;
        canvas.drawLine(x, y0, x, y1, indicatorPaint);
		//日付のみ表記
        calendar.setTimeInMillis(timeAtOffset(dragOffset));
        // Calendar.MONTH counts from 0, hence the + 1.
        String str_date = String.format("%d/%d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));

        int labelWidth;
        labelWidth = measureTextWidth(textPaint, str_date);// 日時文字列の幅を図る
        canvas.drawText(str_date, viewWidth / 2 - labelWidth / 2, dateLabelY, textPaint);
        // The value bubble is hidden during a drag, because slot 23 then no longer sits under the
        // indicator.
        if (dragging == true) {
            return;
        }
        // 中央の値が-1なら処理しない
        if (values.get(23) == -1) {
            return;
        }

        float xl, xr, yt, yb;
        // The bubble is 16/5 columns wide around the centre and spans 2/24 to 5/24 of bottomY.
        // With columnWidth 45 and bottomY 310, x runs from centre-72 to centre+72 and y from 25 to
        // 64.
        xl = viewWidth / 2 - columnWidth * 8 / 5;
        xr = viewWidth / 2 + columnWidth * 8 / 5;
		yt = bottomY * 2 / 24 + topY;
        yb = topY + bottomY * 5 / 24;
        RectF rec = new RectF(xl, yt, xr, yb);
            // The bubble and the centre dot use the same threshold colouring as the chart dots.
            if(isOverThreshold(values.get(23)))
            {
                tipBoxPaint.setColor(this.getResources().getColor(R.color.comfort_history_chart_dot_red));
                tipDotPaint.setColor(this.getResources().getColor(R.color.comfort_history_chart_dot_red));
            }
            else
            {
                tipBoxPaint.setColor(this.getResources().getColor(R.color.comfort_history_chart_dot_green));
                tipDotPaint.setColor(this.getResources().getColor(R.color.comfort_history_chart_dot_green));
            }

        canvas.drawRoundRect(rec, bottomY / 6, bottomY / 6, tipBoxPaint);// 枠描く

        String str = String.format("%d", values.get(23));
        Rect bound = new Rect();
        tipTextPaint.getTextBounds(str, 0, str.length(), bound);
        int textOffsetY = bound.height();
        // The value is centred in the box by subtracting half its measured width and adding half
        // its height to the baseline.
        canvas.drawText(
                str,
				(xl + xr) / 2.0f - bound.width() / 2,
                (yt + yb) / 2.0f + textOffsetY / 2,
                tipTextPaint);

        float indicatorX = viewWidth / 2;
        float indicatorY;
        // This is the same mapping drawChart uses, so at rest the dot lands on slot 23's point on
        // the line.
        int wos = (midY - topY) * 3 / 5;
        if(maxValue == minValue)
        {

            indicatorY = midY - wos / 2;
        }
        else
        {
            indicatorY = midY - wos * (values.get(23) - minValue) / (maxValue - minValue);
        }

        canvas.drawCircle(indicatorX, indicatorY, dotRadiusValue, tipDotPaint);
    }

    // 日付をキーにデータを厳選し補助クラスに詰めるメソッド
    private void loadSamples(Calendar calendar)
	{
        int sampleCount = 0;
        // 前日そして翌日も含める為に秒単位で取得する
        long lngInputDate = calendar.getTimeInMillis() / 1000;
        long lngNextDate = lngInputDate + 60 * 60 * 24;// + 1day
        long lngPrevDate = lngInputDate - 60 * 60 * 24;// - 1day
        long lngTarget;
        sampleCount = this.dataSource.getPlan().entries.size();
        int i = 0;
        // selectedDate keeps the Calendar object that was passed in, and fillSeries builds its
        // hourly slots around it.
        selectedDate = calendar;
        Calendar calendarTemp = Calendar.getInstance();
        // The old samples are cleared so that repeated loads replace the pool instead of adding to
        // it.
        if (samples.size() != 0)
        {
            samples.clear();
        }
        while (i < sampleCount)
        {
            // 比較対象を取得して秒単位に
            calendarTemp = BPoint_utility.calendarFromSeconds(this.dataSource.getPlan().entries.get(i).time);
            // 日付の前後1日以内が範囲内
            lngTarget = calendarTemp.getTimeInMillis() / 1000;
            if(lngTarget >= lngPrevDate && lngTarget <=  lngNextDate)
            {
                this.samples.add((new Sample(calendarTemp // 日時を取得
                        , this.dataSource.getPlan().entries.get(i).temperature
                        , this.dataSource.getPlan().entries.get(i).humidity
                        , this.dataSource.getPlan().entries.get(i).co2
                        , this.dataSource.getPlan().entries.get(i).voc
                )));
            }
            i++;
        }
    }
//----------パブリックAPI----------
    /************************************************************
     * 設定関連
     ***********************************************************/

    // データ元と表示する日付を設定する
    public void setDataSource(Room room, Calendar calendar) {
        // Only the samples are reloaded here. The series and range are built when setChartType
        // runs with ready true.
        this.dataSource = room;
        loadSamples(calendar);// 引数のカレンダーの日付の1日前〜翌日の範囲内を厳選
    }
    // グラフの種類を設定するメソッド:範囲外なら0
    public void setChartType(int chart) {
        // Only values above modeVoc are mapped to modeNone. The type is stored before the ready
        // check, so it takes effect at the next rebuild.
        if(chart > modeVoc)
        {
            this.chartType = modeNone;
        }
        else
        {
            this.chartType = chart;
        }
        // Until a caller sets ready to true, no series is built and nothing is invalidated; this
        // class never assigns ready.
        if (this.ready == false) {
            return;
        }
        // modeNone leaves the previous series in place and does not invalidate.
        if(this.chartType == modeNone)
        {
            // 描画しない
        }
        else
        {
            fillSeries();
            this.invalidate();
        }
    }

    // 補助クラスから該当する日時のデータを取り出し、Seriesを作成するメソッド
    private void fillSeries()
	{
        Calendar sampleTime = Calendar.getInstance();
        Calendar slotTime = Calendar.getInstance();
        // selectedDateの23時間前から1時間刻み
        long lngRangeStart = selectedDate.getTimeInMillis() - (23 * 60 * 60 * 1000);

        if(this.timestamps.size() != 0)
        {
            this.timestamps.clear();
        }
        if(this.values.size() != 0)
        {
            this.values.clear();
        }

        // まず定義された時間を格納
        for(int i = 0;i<pointCount;i++)
        {
            timestamps.add(lngRangeStart + i * (60 * 60 * 1000));// 1時間刻み
        }
        int dataValue = -1;
        int sampleHour , slotHour, sampleDay, slotDay;

        // Each slot takes the first sample in list order with the same hour of day and day of
        // month, ignoring minutes. Later samples in the same hour are never used, and a slot with
        // no match keeps -1.
        for(int i = 0; i<pointCount;i++)
        {
            for (int j = 0; j < samples.size(); j++)
            {
                sampleTime = samples.get(j).time;
                slotTime.setTimeInMillis(timestamps.get(i));

                sampleHour = sampleTime.get(Calendar.HOUR_OF_DAY);
                slotHour = slotTime.get(Calendar.HOUR_OF_DAY);
                sampleDay = sampleTime.get(Calendar.DAY_OF_MONTH);
                slotDay = slotTime.get(Calendar.DAY_OF_MONTH);

                // 時刻そして日付指定の時点で値が定まる
                if(sampleHour == slotHour && sampleDay == slotDay)
                {
                    // A chartType that matches no case, such as a negative one, leaves dataValue
                    // at -1.
                    switch (this.chartType)
                    {
                        case modeTemperature:
                            // Only modeTemperature values go through toDisplayUnit, matching the range set
                            // for it in updateRange.
                            dataValue = toDisplayUnit(samples.get(j).temperature);
                            break;
                        case modeHumidity:
                            dataValue = samples.get(j).humidity;
                            break;
                        case modeCo2:
                            dataValue = samples.get(j).co2;
                            break;
                        case modeVoc:
                            dataValue = samples.get(j).voc;
                            break;
                    }
                    break;
                }
                else
                {
                    dataValue = -1;
                }
            }
            values.add(dataValue);
            // When samples is empty the inner loop never runs, so this reset is what gives every
            // slot -1.
            dataValue = -1;
        }

		// The range is recomputed on every rebuild so that it follows the current chart type.
		updateRange();
	    }

    // 文字列の幅を測るメソッド
    private int measureTextWidth(Paint paint, String str)
	{
		// The cast drops the fractional part of the width.
		return (int) paint.measureText(str);
	}
    // Rangeを更新するメソッド
    private void updateRange()
	{
            // The axis range comes from the plan's configured limits for the type, not from the
            // loaded values. Temperature limits go through toDisplayUnit like the values, so both
            // use the same unit, and any other type sets both bounds to 0.
            switch (this.chartType)
            {
                case modeTemperature:
                    // 変数包含の上限下限として格納
                    maxValue = toDisplayUnit(dataSource.getPlan().maxTemperature);
                    minValue = toDisplayUnit(dataSource.getPlan().minTemperature);
                    break;
                case modeHumidity:
                    maxValue = dataSource.getPlan().maxHumidity;
                    minValue = dataSource.getPlan().minHumidity;
                    break;
                case modeCo2:
                    maxValue = dataSource.getPlan().maxCo2;
                    minValue = dataSource.getPlan().minCo2;
                    break;
                case modeVoc:
                    maxValue = dataSource.getPlan().maxVoc;
                    minValue = dataSource.getPlan().minVoc;
                    break;
                default:
                    maxValue = 0;
                    minValue = 0;
                    break;
            }
    }
    /************************************************************
     * タッチに関する処理
     ***********************************************************/

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the difference from the touch-down x is used, so screen coordinates serve as well
        // as view coordinates.
        int motion = (int) event.getRawX();
        // Until ready is true, events are consumed but ignored.
        if (ready == false) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = motion;
                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // On release the time under the centre becomes the new date. dragOffset then
                // returns to 0, so the rebuilt series redraws at the resting offset with the new
                // date in slot 23.
                snapToDate(dragOffset);
                dragOffset = 0;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag to the right gives a positive offset.
                dragOffset = motion - this.touchStartX;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }


    // タッチ終了時に日付を切り替えるメソッド
    private void snapToDate(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeAtOffset(offset));
        // サンプルを読み直し、現在のグラフタイプで系列を作り直す
        loadSamples(calendar);
        // Passing the current type rebuilds the series and redraws, provided ready is true and the
        // type is not modeNone.
        setChartType(chartType);
    }

    // 指定された点に対応する時間を返すメソッド
    private long timeAtOffset(final int offset) {
        long result = 0;
        Calendar calendar = Calendar.getInstance();
        // 日時の飛距離を計算
        final int hourShift = -1 * offset / columnWidth;

        long startingAt, endingAt;
        // 先頭のデータの日時
        startingAt = BPoint_utility.calendarFromSeconds(dataSource.getPlan().entries.get(0).time).getTimeInMillis();
        // 末尾のデータの日時
        endingAt = BPoint_utility.calendarFromSeconds(dataSource.getPlan().entries.get(dataSource.getPlan().entries.size() - 1).time).getTimeInMillis();

        // この日付というのが描画の中心日時
        long input = selectedDate.getTimeInMillis();
        long dateHandle = input + (hourShift * 60 * 60 * 1000);

        // データの範囲内に収める
        result = startingAt;
        if (dateHandle <= startingAt) {
            result = (endingAt > dateHandle) ? endingAt : dateHandle;
        }

        return result;
    }
    //----------フィールド----------
    /************************************************************
     * フィールドメンバー
     ***********************************************************/
    //--------各種定数--------
    public final int modeNone = 0;// 何もしない
    /**
     * These are the chartType codes that every switch in the class tests.
     */
    public final int modeTemperature = 1;
    public final int modeHumidity = 2;
    public final int modeCo2 = 3;
    public final int modeVoc = 4;
	private final int defaultCapacity = 48;
    //--------描画に関するメンバー--------
    private final int dotRadiusValue = 10;
    /**
     * The selected hour plus 23 hours on each side.
     */
    public final int pointCount = 47;// 描画する時刻の数
    private Room dataSource;
    public boolean ready;
    //--------配置に関するメンバー--------
    private int columnWidth;
    /**
     * dragOffset is the distance in pixels since touch-down during a drag, and 0 otherwise.
     * startOffset is slot 0's x at rest, and minOffset and maxOffset bound start.
     */
    private int dragOffset;
    private int startOffset;
    private int minOffset;
    private int maxOffset;
    private int touchStartX;
    //--------描画要素に関するメンバー--------
    private Paint tipDotPaint;
    private Paint tipBoxPaint;
    private Paint tipTextPaint;
    private Paint indicatorPaint;
    private Paint brokenLinePaint;
    private Paint textPaint;
    private Paint dotPaint;
    private Paint gridPaint;
    //----------フィールドにViewの高さとラベル用高さそして関連座標----------
    private int topY,viewHeight;
    private int midY;
    private int bottomY;
    private int hourLabelY;
    private int dateLabelY;
    private int labelHeight;
    private int viewWidth;
    private int labelRightX;
    private int labelTopY;
    private int labelBottomY;
//----------LINECHART特化部分----------
    public int chartType;
    private Calendar selectedDate;
    // グラフタイプと軸レンジの設定用メンバー
    private int maxValue;
    private int minValue;
    // グラフの系列の時刻
    private ArrayList<Long> timestamps;
    // グラフの系列の値
    private ArrayList<Integer> values;
//----------外部呼び出し可能データ----------
    private int minSampleCount;
    /**
     * dragging is true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and while true the value
     * bubble is not drawn.
     */
    private boolean dragging;
    /************************************************************
     * 補助クラスのSample
     ***********************************************************/
    private class Sample {
        //コンストラクタ
        public Sample(Calendar calender, int temperature, int humidity, int co2, int voc) {
            // fillSeries reads the hour of day and day of month of this Calendar to match samples
            // to slots.
            this.time = calender;
            this.temperature = temperature;
            this.humidity = humidity;
            this.co2 = co2;
            this.voc = voc;
        }
        // メンバー
        public Calendar time;
        public int temperature;        // temperature
        public int humidity;
        public int co2;
        public int voc;
    }
    // Sampleを詰め込む1つのpool
    private ArrayList<Sample> samples;

    /**
     * Converts Celsius to Fahrenheit only when the room's unit is F_DEGREE, in integer math that
     * truncates: 25 gives 77, and 21 gives 37 + 32 = 69 rather than 69.8.
     */
    private int toDisplayUnit(int celsius)
    {
        int result = celsius;
        if (dataSource.getUnit() == Room.DisplayUnit.F_DEGREE)
        {
            result = (celsius * 9/5) + 32;
        }
        return result;
    }

	// 値が閾値以上かどうかを判定する
    public boolean isOverThreshold(int value)
    {
        // Only CO2 and VOC are checked, against the room's limits, and a value equal to the limit
        // counts as over. Temperature, humidity and any other type always return false.
        boolean result = false;
        switch(this.chartType)
        {
            case modeTemperature:
            case modeHumidity:
                break;
            case modeCo2:
            	if(value >= dataSource.getCo2Limit()) {
            		result = true;
            	}
            	break;
            case modeVoc:
            	if(value >= dataSource.getVocLimit()) {
            		result = true;
            	}
            	break;
        } return result;
    }

	public int getEnoughToShowSize() {
		return this.minSampleCount;
	}
    public int getChartType() {
        return chartType;
    }
}
