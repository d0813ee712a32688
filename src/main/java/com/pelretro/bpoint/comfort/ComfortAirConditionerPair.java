/*
 * Walks the user through pairing an air conditioner of one brand by trying that brand's models one
 * at a time. The state field picks which view updateStep shows. The buttons of each view and two
 * background tasks on executor change that state. pairingTask sends a pairing command for each
 * model every three seconds until the user reports a beep. A repeating test-off task then resends
 * the chosen model until the user confirms or ten sends have passed. State, selectedModel,
 * retryCount and cancelled are shared between the UI thread and these tasks. The finish view
 * returns RESULT_OK to the caller, and the back and later buttons return RESULT_CANCELED.
 */
package com.pelretro.bpoint.comfort;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpointservice.model.Appliance;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ComfortAirConditionerPair extends ComfortBaseActivity {

    final String tag = getClass().getSimpleName();

    /**
     * Each value selects one view in updateStep, and each view's buttons move to the next step.
     */
    private enum PairStep {
        READY_PAIR,
        START_PAIR,
        START_TEST_OFF,
        PAIR_FINISH,
        PAIR_FAIL
    }

    /**
     * Written by the UI thread and by both background tasks; updateStep reads it on the UI thread
     * when its posted runnable runs, not when it is posted.
     */
    private PairStep state = PairStep.READY_PAIR;
    /**
     * Last model whose pairing command was sent, or null before the first search; a retry resumes
     * after it, and the test-off task resends it.
     */
    private String selectedModel = null;
    /**
     * Counts test-off sends in the current test-off step; the task fails the pairing once it
     * reaches 10.
     */
    private int retryCount = 0;
    /**
     * Position of the brand in ComfortBrands.getBrands(), read from the "index" extra, or -1 when
     * that extra is missing.
     */
    private int brandIndex;

    /**
     * Runs pairingTask and the test-off task; back, the finish button and onDestroy shut it down,
     * and after that showTestOffView schedules nothing.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
    /**
     * pairingTask checks this after each three-second wait, so setting it stops the search at the
     * next check, not at once.
     */
    private boolean cancelled = false;
    /** The repeating test-off task; it cancels itself once it marks the pairing failed. */
    private ScheduledFuture<?> testOffTask;

    // Sends a pairing command for each model of the brand in turn, starting after the last one tried.
    Runnable pairingTask = new Runnable() {
        // Start position of the wrap-around search; reset to 0 when no model has been tried yet.
        private int index = 0;

        @Override
        public void run() {
            try {
                int i;
                ArrayList<String> models = ComfortBrands.getModels(brandIndex);

                // First search: every model is tried from the start of the list.
                if (selectedModel == null) {
                    for (i = index = 0; i < models.size(); i++) {
                        selectedModel = models.get(i);
                        // Posts a refresh of the start-pair view so the hint names the model being
                        // tried.
                        updateStep();
                        sendPairCommand(true, selectedModel);

                        try {
                            // Gives the appliance three seconds to beep before the next model; an
                            // interrupt from shutdownNow ends the wait early and is ignored here.
                            TimeUnit.SECONDS.sleep(3);
                        } catch (Exception e) {
                        }

                        // Set by the beep button, back or onDestroy; the search stops and leaves
                        // state as those paths set it.
                        if (cancelled) {
                            return;
                        }
                    }
                }
                else {
                    // Example: with four models and selectedModel at 2, index becomes 3, so model
                    // 3 is tried first, then 0, 1 and 2. With selectedModel at 3, index wraps to 0
                    // and the second loop is empty. A model not in the list gives indexOf -1, so
                    // index is 0.
                    index = models.indexOf(selectedModel);
                    index = index + 1 == models.size() ? 0 : index + 1;

                    for (i = index; i < models.size(); i++) {
                        selectedModel = models.get(i);
                        updateStep();
                        sendPairCommand(true, selectedModel);

                        try {
                            TimeUnit.SECONDS.sleep(3);
                        } catch (Exception e) {
                        }

                        if (cancelled) {
                            return;
                        }
                    }

                    for (i = 0; i < index; i++) {
                        selectedModel = models.get(i);
                        updateStep();
                        sendPairCommand(true, selectedModel);

                        try {
                            TimeUnit.SECONDS.sleep(3);
                        } catch (Exception e) {
                        }

                        if (cancelled) {
                            // Only in this loop does a cancel also move to the test-off view, and
                            // only if the beep button has not already done so.
                            if (state != PairStep.START_TEST_OFF) {
                                state = PairStep.START_TEST_OFF;
                                updateStep();
                            }
                            return;
                        }
                    }
                }

                // Reached only when every model was sent without a cancel, so no beep was
                // reported.
                state = PairStep.PAIR_FAIL;
                updateStep();
            } catch (Exception e) {
                // Any exception during the search returns to the ready view.
                state = PairStep.READY_PAIR;
                updateStep();
            }
        }
    };

    private ImageView backButton;
    private ImageView questionButton;

    private ImageView pairImage;
    private TextView hintText;
    private TextView descriptionText;

    private RelativeLayout actionFrameOne;
    private LinearLayout actionFrameTwo;

    private TextView actionButtonOne;
    private TextView retryButton;
    private TextView laterButton;

    private Animation flipInAnimation;
    private Animation flipOutAnimation;

    private AnimationDrawable pairingAnimation;

    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // ComfortAirConditionerSelect's pair button supplies both extras.
        brandIndex = intent.getIntExtra("index", -1);
        deviceBase = intent.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
    }

    @Override
    protected void onStart() {
        loadAnimations();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when left by the system back key: the search and the test-off task end here.
        cancelled = true;
        executor.shutdownNow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // For request code 0, an OK result from the child is passed up as RESULT_OK and this
        // screen closes; a cancel leaves it open.
        case 0: {
            if (resultCode == RESULT_CANCELED) {
            }
            else if (resultCode == RESULT_OK) {
                Intent intent = new Intent(context, ComfortAirConditionerSelect.class);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
            break;

        default:
            break;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////

    private void loadAnimations() {
        flipInAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_left_in);
        flipOutAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_left_out);
    }

    private void sendPairCommand(boolean pairing, String model) {
        // device, controller and deviceBase are inherited from ComfortBaseActivity.
        Appliance airconditioner = (Appliance) device.getLastResult();
        // The start-pair and test-off hints display this status field, so they show the last model
        // sent.
        airconditioner.status = model;
        // pairing is true for sends from pairingTask and false for sends from the test-off task.
        controller.setStatusText(device, airconditioner.format(pairing));
    }

    private void showReadyView() {
        // retryCount is reset here and when a retry starts from the fail view.
        retryCount = 0;

        // Image
        pairImage.setImageResource(R.drawable.image_before_paring);

        // Text
        String hintString = getString(R.string.comfort_ready_pair_hint);
        hintText.setText(hintString);

        String descriptionFit = getString(R.string.comfort_ready_pair_description);
        String descriptionString = String.format(descriptionFit, getBrandName());
        descriptionText.setText(descriptionString);

        // Action Button
        actionFrameOne.setVisibility(View.VISIBLE);
        actionFrameTwo.setVisibility(View.GONE);

        String buttonTextString = getString(R.string.comfort_pair_action_i_am_ready);
        actionButtonOne.setText(buttonTextString);

        actionButtonOne.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // START_PAIR makes showStartPairView begin the first search.
                state = PairStep.START_PAIR;
                updateStep();
            }
        });
    }

    /**
     * updateStep runs this once for each model that pairingTask tries, so it must not start a
     * second task.
     */
    private void showStartPairView() {

        Appliance airconditioner = (Appliance) device.getLastResult();

        // Text
        String hintFit = getString(R.string.comfort_start_pair_hint);
        String hintString = String.format(hintFit, getBrandName(), airconditioner.status);
        hintText.setText(hintString);

        String descriptionFit = getString(R.string.comfort_start_pair_description);
        String descriptionString = String.format(descriptionFit, getBrandName(), getBrandName());
        descriptionText.setText(descriptionString);

        // Action Button
        actionFrameOne.setVisibility(View.VISIBLE);
        actionFrameTwo.setVisibility(View.GONE);

        String buttonTextString = getString(R.string.comfort_pair_action_i_heard_beep);
        actionButtonOne.setText(buttonTextString);

        actionButtonOne.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops pairingTask at its next check, which comes after the current three-second
                // wait, so selectedModel stays at the model last sent.
                cancelled = true;
                state = PairStep.START_TEST_OFF;

                if (pairingAnimation != null) {
                    pairingAnimation.stop();
                }

                updateStep();
            }
        });

        // The search's own updateStep calls arrive while its thread is still running, so the count
        // is above zero and only the texts are refreshed. Coming from the ready or fail view,
        // normally no task is running and a new search begins. cancelled is cleared because the
        // beep button left it set.
        if (executor.getActiveCount() == 0) {
            // Image
            pairImage.setImageResource(R.drawable.comfort_pairing_air_conditioner);
            pairingAnimation = (AnimationDrawable) pairImage.getDrawable();
            pairingAnimation.start();

            cancelled = false;
            executor.execute(pairingTask);
        }
    }

    private void showTestOffView() {
        // A posted updateStep can run after back, the finish button or onDestroy has shut the
        // executor down; scheduling at that point would throw RejectedExecutionException.
        if (executor.isShutdown()) {
            return;
        }

        Appliance airconditioner = (Appliance) device.getLastResult();

        // Text
        String hintFit = getString(R.string.comfort_start_test_off_hint);
        String hintString = String.format(hintFit, getBrandName(), airconditioner.status);
        hintText.setText(hintString);

        String descriptionFit = getString(R.string.comfort_start_test_off_description);
        String descriptionString = String.format(descriptionFit, getBrandName(), getBrandName());
        descriptionText.setText(descriptionString);

        // Action Button
        actionFrameOne.setVisibility(View.VISIBLE);
        actionFrameTwo.setVisibility(View.GONE);

        // Image
        pairImage.setImageResource(R.drawable.comfort_pairing_air_conditioner);
        pairingAnimation = (AnimationDrawable) pairImage.getDrawable();
        pairingAnimation.start();

        if (!executor.isShutdown()) {
            // The first send comes five seconds after this view opens, and each later one five
            // seconds after the previous run ends. With retryCount at 0, the runs at about 5 to 50
            // seconds send ten times, and the run at about 55 seconds fails the pairing.
            final ScheduledFuture<?> future = testOffTask = executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The task keeps being scheduled after it returns; this check leaves it
                        // idle once the user confirms. On a fail it cancels itself.
                        if (state != PairStep.START_TEST_OFF) {
                            return;
                        }

                        if (retryCount >= 10) {
                            // Stops later runs without interrupting this one, so this run can
                            // still post the fail view.
                            testOffTask.cancel(false);
                            state = PairStep.PAIR_FAIL;
                            updateStep();
                            return;
                        }

                        // Resends the model chosen by the beep, with the pairing flag false.
                        sendPairCommand(false, selectedModel);
                        ++retryCount;
                    }
                    catch (Throwable t) {
                    }
                }
            }, 5, 5, TimeUnit.SECONDS);

            actionButtonOne.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (pairingAnimation != null) {
                        pairingAnimation.stop();
                    }

                    // Interrupts a run in progress; purge then drops the cancelled task from the
                    // executor's queue.
                    future.cancel(true);
                    executor.purge();

                    cancelled = true;
                    state = PairStep.PAIR_FINISH;
                    updateStep();

                }
            });
        }
    }

    private void showFailView() {
        pairImage.setImageResource(R.drawable.image_rescan);

        // Text
        String hintString = getString(R.string.comfort_fail_pair_hint);
        hintText.setText(hintString);

        String descriptionFit = getString(R.string.comfort_fail_pair_description);
        String descriptionString = String.format(descriptionFit, getBrandName(), getBrandName());
        descriptionText.setText(descriptionString);

        // Action Button
        actionFrameOne.setVisibility(View.GONE);
        // The fail view swaps the single action button for the retry and later pair.
        actionFrameTwo.setVisibility(View.VISIBLE);

        retryButton.setText(R.string.comfort_pair_action_i_would_like_try_again);
        laterButton.setText(R.string.comfort_pair_action_i_will_try_later);

        retryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts a new search from the model after the last one tried, with a new count
                // for its test-off step.
                retryCount = 0;
                state = PairStep.START_PAIR;
                updateStep();
            }
        });

        laterButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes with RESULT_CANCELED; ComfortAirConditionerSelect then closes too and
                // passes the cancel to its caller.
                Intent intent = new Intent(context, ComfortAirConditionerSelect.class);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    private void showFinishView() {
        // Image
        pairImage.setImageResource(R.drawable.image_pairing_finish);

        // Text
        String hintString = getString(R.string.comfort_finish_pair_hint);
        hintText.setText(hintString);

        String descriptionFit = getString(R.string.comfort_finish_test_off_description);
        String descriptionString = String.format(descriptionFit, getBrandName(), getBrandName());
        descriptionText.setText(descriptionString);

        // Action Button
        actionFrameOne.setVisibility(View.VISIBLE);
        actionFrameTwo.setVisibility(View.GONE);

        String buttonTextString = getString(R.string.comfort_pair_action_i_will_try_it);
        actionButtonOne.setText(buttonTextString);

        actionButtonOne.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops any task still scheduled before returning RESULT_OK, which makes
                // ComfortAirConditionerSelect save the brand.
                executor.shutdownNow();

                Intent intent = new Intent(context, ComfortAirConditionerSelect.class);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void updateStep() {
        // Background tasks call this, so the view change is posted to the UI thread; because state
        // is read when the runnable runs, several quick calls all show the latest state.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (state) {
                case READY_PAIR:
                    showReadyView();
                    break;

                case START_PAIR:
                    showStartPairView();
                    break;

                case START_TEST_OFF:
                    showTestOffView();
                    break;

                case PAIR_FAIL:
                    showFailView();
                    break;

                case PAIR_FINISH:
                    showFinishView();
                    break;

                default:
                    break;
                }
            }
        });
    }

    // ///////////////////////////////////////////////////////////////////////////
    private void bindViews() {
        // These fields are set only here, after setContentView in onServiceBound; every show
        // method depends on them.
        pairImage = (ImageView) findViewById(R.id.pair_template_image);
        hintText = (TextView) findViewById(R.id.pair_template_hint);
        descriptionText = (TextView) findViewById(R.id.pair_template_description);

        actionFrameOne = (RelativeLayout) findViewById(R.id.pair_template_action_frame_1);
        actionFrameTwo = (LinearLayout) findViewById(R.id.pair_template_action_frame_2);

        actionButtonOne = (TextView) findViewById(R.id.pair_template_action_1_1);
        retryButton = (TextView) findViewById(R.id.pair_template_action_2_1);
        laterButton = (TextView) findViewById(R.id.pair_template_action_2_2);

        backButton = (ImageView) findViewById(R.id.bpoint_back);
        questionButton = (ImageView) findViewById(R.id.bpoint_question);

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops the animation and any search or test-off task before closing with
                // RESULT_CANCELED.
                if (pairingAnimation != null) {
                    pairingAnimation.stop();
                }

                cancelled = true;
                executor.shutdownNow();

                Intent intent = new Intent(context, ComfortAirConditionerSelect.class);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        questionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    private String getBrandName() {
        // Maps the brand to its localized name through the string resource whose name
        // BPoint_utility.brandKey builds.
        String brandName = ComfortBrands.getBrands().get(brandIndex);
        String key = BPoint_utility.brandKey(brandName);

        int resId = getResources().getIdentifier(key, "string", getPackageName());

        // getIdentifier returns 0 when no resource has that name, and this method then returns
        // null.
        if (resId != 0) {
            return getString(resId);
        }
        return null;
    }

    // ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void refreshView() {
        // do nothing.
    }

    @Override
    protected void onServiceBound() {
        // Fixes the screen to portrait before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The layout and views are set up only once the service is bound. updateStep must not
        // run before bindViews has filled the view fields.
        setContentView(R.layout.comfort_air_conditioner_pair);

        bindViews();

        updateStep();
    }

    // ///////////////////////////////////////////////////////////////////////////
}
