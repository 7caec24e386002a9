/*
 * Runs an overlay that teaches puzzle gestures as a sequence of highlighted step panels. Each show
 * method rebuilds the steps list, stores the listener and calls showStep(0). showStep hides every
 * panel, slides in the requested one and sets which navigation buttons appear. The next, previous,
 * skip and start buttons, a debounced tap anywhere, and the hand-drag loop all move currentStep
 * through that list. Stepping past either end calls finish, which notifies the listener and hides
 * the overlay. Hiding the overlay itself runs hideAll, which resets panels, buttons, labels and
 * every hand animation.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import app.util.Utility;

import java.util.ArrayList;
import java.util.Date;

import feedback.FeedbackManager;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.torchLayout.TorchLayout;

public class PuzzleTutorialView extends FrameLayout {
	private LinearLayout header;
	private RelativeLayout footer;
	private TorchLayout dragPieceAltStep;
	private TorchLayout dragPieceStep;
	private TorchLayout zoomPanStep;
	private TorchLayout tapRotateStep;
	private TorchLayout modeOptionsStep;
	private TorchLayout edgeFilterStep;
	private TorchLayout appSettingStep;
	private TorchLayout puzzleSettingStep;
	private RelativeLayout puzzleAreaHelper;
	/**
	 * Raw list of TorchLayout panels in display order, replaced by every show method; currentStep
	 * indexes into it and stepName matches its entries by identity.
	 */
	private ArrayList steps;
	private LabelView headerLabel;
	private CompositeButton previousButton;
	private CompositeButton skipButton;
	private CompositeButton startButton;
	private CompositeButton nextButton;
	private LinearLayout handDragHolder;
	private ImageView dragPieceImage;
	private ImageView handDragImage;
	private ImageView handZoomImage;
	private ImageView handRotateImage;
	private ImageView rotatePieceImage;
	private ImageView handClickOptionsImage;
	private ImageView handClickEdgeImage;
	private ImageView handClickSettingsImage;
	private ImageView handClickSettingsAltImage;
	private LabelView stepText;
	/**
	 * Built by animateHandDrag, restarted by its own end listener, and stopped in hideAll.
	 */
	private AnimatorSet handAnimatorSet;
	private TutorialListener listener;
	/**
	 * Time in milliseconds of the last tap that onTouchEvent accepted, used for its 1500 ms
	 * debounce.
	 */
	private long lastTouchTime = 0;
	private int currentStep = 0;
	/**
	 * Set from the layout attribute in initViews; picks the inflated layout and mirrors slide
	 * directions, hand animations and puzzle-area margins.
	 */
	private boolean leftHanded = true;
	/**
	 * Value onTouchEvent returns for an accepted down press; setTouchPassThrough(true) makes it
	 * false so the press can also reach views beneath the overlay.
	 */
	private boolean consumeTouches = true;
	/**
	 * Counts completed runs of the hand-drag set; reset to 0 by each animateHandDrag call.
	 */
	private int handAnimationRepeats = 0;

	private void showStep(int stepIndex, boolean useEffect, final ResultCallback callback){		
		// An index outside the list, such as currentStep + 1 on the last step or -1, ends the
		// tutorial silently instead of showing anything.
		if(stepIndex < 0 || stepIndex >= steps.size()) {
			finish(true, useEffect);
			return;
		} else if(stepIndex == 0){
			hideView(previousButton, true);
		}

		int stepNumber = stepIndex + 1;
		// On the last step only the start button remains; otherwise next and skip show, and
		// previous shows from the second step on.
		if(stepNumber == steps.size()){
			hideView(nextButton, false);
			hideView(previousButton, false);
			hideView(skipButton, false);
			showView(startButton, true, null);
		}else{
			showView(nextButton, true, null);
			showView(skipButton, true, null);
			hideView(startButton, false);
			if(stepIndex > 0) showView(previousButton, true, null);
		}

		for(RelativeLayout step : (ArrayList<RelativeLayout>)steps){
			hideView(step, true);  // hide every step; the requested one is shown below
		}

		// Example: third of seven steps gives stepNumber 3, so XX becomes 3 and YY becomes 7;
		// single-step tutorials leave the counter text untouched.
		if(steps.size() > 1){
			String forReplacement = getContext().getResources().getString(R.string.XX_of_YY);
			String replacement = forReplacement.replace("XX", String.valueOf(stepNumber)).replace("YY", String.valueOf(steps.size()));
			stepText.setText(replacement);
		}

		// Always slides, so a callback passed in runs once the slide-in animation ends.
		showView((View)steps.get(stepIndex), true, callback);
		logEvent("showTutorialStep", stepName(stepIndex));
		// Updated last, so callers that read currentStep afterwards see the new step, unless
		// finish was taken above and the old value stays.
		currentStep = stepIndex;
	}

	private void showView(View view, boolean slide, final ResultCallback callback){
		// An already visible view is left alone, and in that case the callback never runs.
		if(view.getVisibility() == View.VISIBLE) return;
		if(slide){
			Animation slideAnim = AnimationUtils.loadAnimation(getContext(),
					leftHanded ? R.anim.slide_in_left : R.anim.slide_in_right);
			slideAnim.setDuration(450);
			if(callback != null){
				slideAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }

					@Override
					public void onAnimationEnd(Animation animation) {
						if (callback != null) {
							callback.onResult(true);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }
				});
			}

			view.startAnimation(slideAnim);
			// Set visible after starting the animation so the view is drawn while it slides in;
			// the non-slide branch ignores the callback.
			view.setVisibility(View.VISIBLE);
		}else{
			view.setVisibility(View.VISIBLE);
		}
	}

	private void logEvent(String tag, String step){
		Bundle bundle = new Bundle();
		bundle.putString("step", step);
		Utility.logAnalyticsEvent(getContext(), tag, bundle);
	}

	/**
	 * Starts the looping gesture hints on every hand image at once, whichever panel is showing;
	 * leftHanded picks the mirrored drag and click variants.
	 */
	private void startHandAnimations(){
		Animation dragAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_drag_anim);
		Animation reverseDragAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_reverse_drag_anim);
		Animation zoomAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_zoom_anim);
		Animation clickAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_click_anim);
		Animation reverseClickAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_reverse_click_anim);
		Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_rotate_anim); 

		handDragImage.startAnimation(!leftHanded ? reverseDragAnimation : dragAnimation);
		handZoomImage.startAnimation(zoomAnimation);
		// The same Animation objects are handed to more than one image, so each image shares
		// timing with the others given that object.
		handRotateImage.startAnimation(clickAnimation);
		rotatePieceImage.startAnimation(rotateAnimation);


		handClickOptionsImage.startAnimation(leftHanded ? clickAnimation : reverseClickAnimation);
		handClickEdgeImage.startAnimation(reverseClickAnimation);
		handClickSettingsImage.startAnimation(leftHanded ? clickAnimation : reverseClickAnimation);
		handClickSettingsAltImage.startAnimation(leftHanded ? reverseClickAnimation : clickAnimation);
	}

	// briefly highlights the current step's info view, then moves to the next step
	private void fadeOutThenAdvance(final boolean silent, final boolean animate){
		try {
			// A cast failure or a bad index lands in the catch, which still advances silently.
			TorchLayout currentView = (TorchLayout) steps.get(currentStep);
			// The badge highlight only runs when there is more than one step; a single-step
			// tutorial advances at once.
			if(currentView != null && steps.size() > 1){
				final View info = currentView.getInfoView();
				if(info != null){
					// Kept so the fade-out can put back the original background after the badge
					// drawable was set.
					final Drawable background = info.getBackground();
					AlphaAnimation viewFadeIn = new AlphaAnimation(0.5f, 1.0f);
					viewFadeIn.setDuration(250);
					info.startAnimation(viewFadeIn);
					viewFadeIn.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationStart(Animation animation) {
							if(info != null){
								info.setBackgroundResource(R.drawable.floating_frame_badge_recommended);
							}
						}
	
						@Override
						public void onAnimationEnd(Animation animation) {
							try{
								if(info != null){
									AlphaAnimation viewFadeOut = new AlphaAnimation(1.0f, 0.5f);
									viewFadeOut.setDuration(250);
									info.startAnimation(viewFadeOut);
									viewFadeOut.setAnimationListener(new Animation.AnimationListener(){
										@Override
										public void onAnimationStart(Animation animation) {
											if(info != null){
												if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
													info.setBackground(background);
												}else{
													info.setBackgroundDrawable(background);
												}
											}
										}
				
										@Override
										public void onAnimationEnd(Animation animation) {
											//do nothing
										}
				
										@Override
										public void onAnimationRepeat(Animation animation) {
											// do nothing
										}
									});
								}
								// Advances when the fade-in ends, without waiting for the
								// fade-out.
								nextStep(silent, animate);
							}catch(Exception e){
								Utility.logException(e);
								nextStep(true, false);
							}
						}
	
						@Override
						public void onAnimationRepeat(Animation animation) {
							// do nothing
						}
					});
				} else nextStep(silent, animate);
			} else nextStep(silent, animate);
		}catch(Exception e){
			Utility.logException(e);
			nextStep(true, false);
		}
	}

	final void nextStep(boolean silent, boolean useEffect){
		// Logs after showStep, so the event names the step now showing, or the last step if the
		// tutorial just finished.
		if(!silent) playFeedback(50, "button_click");
		showStep(currentStep + 1, useEffect, null);
		logEvent("NextTutorialStep", stepName(currentStep));
	}

	private void previousStep(){
		playFeedback(50, "button_click");
		// From step 0 this passes -1, which showStep treats as out of range and finishes the
		// tutorial.
		showStep(currentStep - 1, true, null);
		logEvent("PreviousTutorialStep", stepName(currentStep));
	}

	private void skipTutorial(){
		// With no listener set, skip does nothing at all: no sound, no hiding, no log.
		if(listener != null){
			playFeedback(50, "button_click");
			listener.onSkipped();
			hideView(this, true);
			logEvent("TutorialSkipped", stepName(currentStep));
		}
	}

	private void finish(boolean silent, boolean useEffect){
		// Same listener guard as skip; the overlay only hides when a listener is present.
		if(listener != null){
			if(!silent) playFeedback(50, "button_click");
			listener.onCompleted();
			hideView(this, useEffect);
			logEvent("tutorial_step_completed", stepName(currentStep));
		}
	}

	// name of the step at the given index, used for event logging
	private String stepName(int index){
		// Returns "NA" for a missing list or an index out of range, and the index as text for a
		// panel that is not one of the known fields.
		String name = "NA";
		try{
			if(steps != null && index>=0 && index < steps.size()){
				TorchLayout step = (TorchLayout)steps.get(index);
				if(step != null){
					if(step == dragPieceAltStep) name = "pnlDragPieceToBoardAlt";
					else if(step == dragPieceStep) name = "pnlDragPieceToBoard";
					else if(step == zoomPanStep) name = "pnlZoomOrPanBoard";
					else if(step == tapRotateStep) name = "pnlTapToRotate";
					else if(step == modeOptionsStep) name = "pnlModeOptionsMenu";
					else if(step == edgeFilterStep) name = "pnlEdgeFilter";
					else if(step == appSettingStep) name = "pnlAppSettingMenu";
					else if(step == puzzleSettingStep) name = "pnlPuzzleSettingMenu";
					else name = String.valueOf(index);
				}else name = String.valueOf(index);
			}
		}catch(Exception e){
			Utility.logException(e);
		}
		return name;
	}

	private void hideView(final View view, boolean slide){
		// Already hidden views are skipped, so repeated calls do not replay the slide.
		if(view.getVisibility() != View.VISIBLE) return;
		if(slide){
			// The slide-out direction is the mirror of showView's slide-in for the same
			// handedness.
			Animation slideAnim = AnimationUtils.loadAnimation(getContext(),
					leftHanded ? R.anim.slide_out_right : R.anim.slide_out_left);
			slideAnim.setDuration(450);
			view.startAnimation(slideAnim);

			slideAnim.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
					// Hiding the overlay itself also runs hideAll, but only after the slide has
					// finished, so the overlay's children do not vanish mid-slide.
					if(view instanceof PuzzleTutorialView){
						hideAll();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) { }
			});
		}else{
			view.setVisibility(View.GONE);
			if(view instanceof PuzzleTutorialView){
				hideAll();
			}
		}
	}

	private void playFeedback(long delay, String feedbackType){
		FeedbackManager.getInstance(getContext()).play(feedbackType, delay);
	}

	/**
	 * Unlike the other single-step methods this one also makes the header and footer visible; the
	 * tip label and button text it sets are restored to defaults by hideAll.
	 */
	public void showDragPieceTutorial(TutorialListener listener){
		this.steps = new ArrayList();
		this.listener = listener;

		header.setVisibility(View.VISIBLE);
		footer.setVisibility(View.VISIBLE);
		steps.add(dragPieceStep);

		// Always true here, since one panel was just added; the same holds for the other
		// single-step methods below.
		if(steps.size() > 0){
			headerLabel.setText(R.string.tutorial_tip);
			startButton.setText(R.string.ok_with_space);
			setVisibility(View.VISIBLE);
			startHandAnimations();
			showStep(0, true, null);
		}else{
			hideAll();
		}
	}

	public void showAppSettingTutorial(TutorialListener listener){
		this.steps = new ArrayList();
		this.listener = listener;

		steps.add(appSettingStep);

		if(steps.size() > 0){
			headerLabel.setText(R.string.tutorial_tip);
			startButton.setText(R.string.ok_with_space);
			setVisibility(View.VISIBLE);
			startHandAnimations();
			showStep(0, true, null);
		}else{
			hideAll();
		}
	}

	public void showEdgeFilterTutorial(TutorialListener listener){
		this.steps = new ArrayList();
		this.listener = listener;

		steps.add(edgeFilterStep);

		if(steps.size() > 0){
			headerLabel.setText(R.string.tutorial_tip);
			startButton.setText(R.string.ok_with_space);
			setVisibility(View.VISIBLE);
			startHandAnimations();
			showStep(0, true, null);
		}else{
			hideAll();
		}
	}

	public void showModeOptionsTutorial(TutorialListener listener){
		this.steps = new ArrayList();
		this.listener = listener;

		steps.add(modeOptionsStep);

		if(steps.size() > 0){
			headerLabel.setText(R.string.tutorial_tip);
			startButton.setText(R.string.ok_with_space);
			setVisibility(View.VISIBLE);
			startHandAnimations();
			showStep(0, true, null);
		}else{
			hideAll();
		}
	}

	public void showTapToRotateTutorial(TutorialListener listener){
		this.steps = new ArrayList();
		this.listener = listener;

		steps.add(tapRotateStep);

		if(steps.size() > 0){
			headerLabel.setText(R.string.tutorial_tip);
			startButton.setText(R.string.ok_with_space);
			setVisibility(View.VISIBLE);
			startHandAnimations();
			showStep(0, true, null);
		}else{
			hideAll();
		}
	}

	public void showZoomPanTutorial(TutorialListener listener){
		this.steps = new ArrayList();
		this.listener = listener;

		steps.add(zoomPanStep);

		if(steps.size() > 0){
			headerLabel.setText(R.string.tutorial_tip);
			startButton.setText(R.string.ok_with_space);
			setVisibility(View.VISIBLE);
			startHandAnimations();
			showStep(0, true, null);
		}else{
			hideAll();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the down press of a gesture counts; move and up events return false.
		if(getVisibility() == View.VISIBLE && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)){
			// Taps within 1500 ms of the last accepted one are consumed but do not advance; an
			// accepted tap advances silently and without slide effects.
			if((new Date().getTime() - lastTouchTime) > 1500){
				fadeOutThenAdvance(true, false);
				lastTouchTime = new Date().getTime();
			}
			return consumeTouches;
		}
		return false;
	}

	/**
	 * Does nothing unless the hand holder is visible and placed at a non-zero position on both
	 * axes.
	 */
	public void animateHandDrag(int destX, int destY){
		if(handDragHolder == null) return;

		handAnimationRepeats = 0;
		float tX, tY;
		if(handDragHolder.getVisibility() == View.VISIBLE){
			if(handDragHolder.getX() != 0 && handDragHolder.getY() != 0){
				// The X target depends on which side the destination lies. When moving left, it
				// aims the hand's horizontal center at destX. When moving right, its left edge
				// goes half the hand width past destX.
				tX = handDragHolder.getX() > destX ? destX - (handDragHolder.getX() + (handDragHolder.getWidth()/2)) : destX - handDragHolder.getX() + (handDragHolder.getWidth()/2);
				// Aims the point a quarter of the way down the hand at destY; example: Y 200,
				// height 80, destY 400 gives 400 - 220 = 180.
				tY = destY - (handDragHolder.getY() + (handDragHolder.getHeight()/4));
	
				// Clears any view animation so the property animators start from the holder's
				// laid-out position.
				handDragHolder.clearAnimation();
				ObjectAnimator translateX = ObjectAnimator.ofFloat(handDragHolder, "translationX", 0, tX);
				ObjectAnimator translateY = ObjectAnimator.ofFloat(handDragHolder, "translationY", 0, tY);
				translateX.setInterpolator(new DecelerateInterpolator());
				translateY.setInterpolator(new DecelerateInterpolator());
				translateX.setDuration(2000);
				translateY.setDuration(2000);
				translateX.setStartDelay(350);
				translateY.setStartDelay(350);
				translateX.setRepeatCount(0);
				translateY.setRepeatCount(0);
				translateX.setRepeatMode(ValueAnimator.RESTART);
				translateY.setRepeatMode(ValueAnimator.RESTART);
	
				ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(handDragHolder, "scaleX", 1, 1.1f);
				ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(handDragHolder, "scaleY", 1, 1.1f);
				scaleX1.setDuration(150);
				scaleY1.setDuration(150);
				scaleX1.setStartDelay(100);
				scaleY1.setStartDelay(100);
				scaleX1.setRepeatCount(1);
				scaleY1.setRepeatCount(1);
				scaleX1.setRepeatMode(ValueAnimator.REVERSE);
				scaleY1.setRepeatMode(ValueAnimator.REVERSE);
	
				ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(handDragHolder, "scaleX", 1, 0.9f);
				ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(handDragHolder, "scaleY", 1, 0.9f);
				scaleX2.setDuration(150);
				scaleY2.setDuration(150);
				scaleX2.setStartDelay(50);
				scaleY2.setStartDelay(50);
				scaleX2.setRepeatCount(1);
				scaleY2.setRepeatCount(1);
				scaleX2.setRepeatMode(ValueAnimator.REVERSE);
				scaleY2.setRepeatMode(ValueAnimator.REVERSE);
	
				ObjectAnimator puzzleAlphaIn = ObjectAnimator.ofFloat(dragPieceImage, "alpha", 0, 1);
				puzzleAlphaIn.setDuration(50);
				puzzleAlphaIn.setStartDelay(0);
				puzzleAlphaIn.setRepeatCount(0);
				puzzleAlphaIn.setRepeatMode(ValueAnimator.REVERSE);
	
				ObjectAnimator puzzleAlphaOut = ObjectAnimator.ofFloat(dragPieceImage, "alpha", 1, 0);
				puzzleAlphaOut.setDuration(50);
				puzzleAlphaOut.setStartDelay(0);
				puzzleAlphaOut.setRepeatCount(0);
				puzzleAlphaOut.setRepeatMode(ValueAnimator.REVERSE);
	
				handAnimatorSet = new AnimatorSet();
				// The play and after calls chain into this order: scale up then back (about 400
				// ms), piece fade-in, the 2000 ms drag after a 350 ms delay, scale down then back,
				// then piece fade-out.
				handAnimatorSet.play(translateX).with(translateY);
				handAnimatorSet.play(scaleX1).with(scaleY1);
				handAnimatorSet.play(scaleX2).with(scaleY2);
				handAnimatorSet.play(puzzleAlphaIn).after(scaleX1);
				handAnimatorSet.play(translateX).after(puzzleAlphaIn);
				handAnimatorSet.play(scaleX2).after(translateX);
				handAnimatorSet.play(puzzleAlphaOut).after(scaleX2);
	
				handAnimatorSet.start();
				// The set is already running when this listener is added; since it fires only
				// after the whole set ends, it still sees the first run.
				handAnimatorSet.addListener(new AnimatorListenerAdapter(){
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// Loops only while the alternate drag panel is showing; if that panel has
						// been hidden, the set stops after its current run.
						if(dragPieceAltStep.getVisibility() == View.VISIBLE){
							handAnimationRepeats++;
							// The count reaches 1, 2 and 3 on the first three ends and each time
							// the set restarts, so it plays four times before auto-advancing.
							if(handAnimationRepeats < 4){
								if(handAnimatorSet != null){
									// Translation and alpha are reset so each restart begins from
									// the holder's original spot with the piece invisible.
									handDragHolder.setTranslationX(0);
									handDragHolder.setTranslationY(0);
									dragPieceImage.setAlpha(0f);
									handAnimatorSet.setStartDelay(200);
									handAnimatorSet.start();
								}
							}else{
								fadeOutThenAdvance(false, true);
							}
						}
					}
				});
			}
		}
	}

	public void setPuzzleAreaFrame(Rect pRect){
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) puzzleAreaHelper.getLayoutParams();
		// Example: a rect at left 100 that is 500 wide gives a width of 460 and a 120 margin, on
		// the right when left-handed and on the left otherwise.
		params.width =  pRect.width() - 40;
		params.height = pRect.height();
		if(leftHanded){
			params.setMargins(0, 0, pRect.left + 20, 0);
		}else{
			params.setMargins(pRect.left + 20, 0, 0, 0);
		}

		puzzleAreaHelper.setLayoutParams(params);
	}

	/**
	 * The full sequence requires dragPiece; without it the list holds at most the rotate step, and
	 * header and footer keep whatever visibility they had.
	 */
	public void showTutorial(boolean dragPiece, boolean tapRotate, boolean zoomPan, TutorialListener listener){
		this.steps = new ArrayList();
		this.listener = listener;

		if(dragPiece){
			header.setVisibility(View.VISIBLE);
			footer.setVisibility(View.VISIBLE);
			steps.add(dragPieceStep);
			if(tapRotate){
				steps.add(tapRotateStep);
			}
			if(zoomPan) {
				steps.add(zoomPanStep);
			}
			// The edge filter, mode options, puzzle setting and app setting steps are always
			// appended after the optional rotate and zoom steps.
			steps.add(edgeFilterStep);
			steps.add(modeOptionsStep);
			steps.add(puzzleSettingStep);
			steps.add(appSettingStep);
		}else{
			if(tapRotate){
				steps.add(tapRotateStep);
			}
		}

		if(steps.size() > 0){
			setVisibility(View.VISIBLE);
			startHandAnimations();
			showStep(0, true, null);
		}else{
			// No flags selected means an empty list, so the overlay is hidden right away and the
			// listener is never called.
			hideAll();
		}
	}

	public void showPieceTutorial(TutorialListener listener, final int pieceX, final int pieceY){
		this.steps = new ArrayList();
		this.listener = listener;

		// Header and footer are hidden because this tutorial has a single step and advances by its
		// own drag loop or by a tap.
		header.setVisibility(View.GONE);
		footer.setVisibility(View.GONE);

		dragPieceAltStep.setTorchEnabled(true);
		steps.add(dragPieceAltStep);
		if(steps.size() > 0){
			setVisibility(View.VISIBLE);
			startHandAnimations();
			// The hand drag starts only after the panel's slide-in ends, so it measures the holder
			// once it is laid out and visible.
			showStep(0, true, new ResultCallback() {
				@Override
				public void onResult(Object o) {
					// pieceX and pieceY are the target the hand moves toward, as destX and destY.
					animateHandDrag(pieceX, pieceY);
				}
			});
		}else{
			hideAll();
		}
	}

	public void hideAll(){
		setVisibility(View.GONE);
		dragPieceAltStep.setVisibility(View.GONE);
		dragPieceStep.setVisibility(View.GONE);
		zoomPanStep.setVisibility(View.GONE);
		tapRotateStep.setVisibility(View.GONE);
		modeOptionsStep.setVisibility(View.GONE);
		edgeFilterStep.setVisibility(View.GONE);
		appSettingStep.setVisibility(View.GONE);
		puzzleSettingStep.setVisibility(View.GONE);

		previousButton.setVisibility(View.GONE);
		skipButton.setVisibility(View.GONE);
		startButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);

		if(handAnimatorSet != null){
			// Listeners are removed before end() so that ending the set cannot fire the repeat
			// listener and restart the loop or advance a step.
			handAnimatorSet.removeAllListeners();
			handAnimatorSet.end();
			handAnimatorSet.cancel();
		}
		handDragHolder.clearAnimation();
		dragPieceImage.clearAnimation();
		handDragImage.clearAnimation();
		handZoomImage.clearAnimation();
		handRotateImage.clearAnimation();
		rotatePieceImage.clearAnimation();
		handClickOptionsImage.clearAnimation();
		handClickEdgeImage.clearAnimation();
		handClickSettingsImage.clearAnimation();
		handClickSettingsAltImage.clearAnimation();
		// Restores the default header and button text that the single-step methods replace, so a
		// later full tutorial starts with them.
		headerLabel.setText(R.string.tutorial);
		startButton.setText(R.string.finish_tutorial);
	}	

	public PuzzleTutorialView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PuzzleTutorialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyleRes is passed as 0, so only the theme and defStyle supply defaults for the
		// attribute.
		initViews(context, attrs, defStyle, 0);
	}
	
	/**
	 * The leftHanded attribute selects the left-handed layout, which defaults to false.
	 * That choice also flips the slide directions and margins used later.
	 */
	protected void initViews(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.custom_layout,
				defStyle, defStyleRes);
		leftHanded = typedArray.getBoolean(R.styleable.custom_layout_leftHanded, false);
		typedArray.recycle();
		if(leftHanded){
			inflate(context, R.layout.puzzle_tutorial_left_handed_view, this);
		}else{
			inflate(context, R.layout.puzzle_tutorial_view, this);
		}
		
		// Every member used elsewhere is looked up here; those lookups must match ids in both
		// layouts, or later calls fail on null.
		header = findViewById(R.id.pnlHeader);
		footer = findViewById(R.id.pnlFooter);
		dragPieceAltStep = findViewById(R.id.pnlDragPieceToBoardAlt);
		dragPieceStep = findViewById(R.id.pnlDragPieceToBoard);
		zoomPanStep = findViewById(R.id.pnlZoomOrPanBoard);
		tapRotateStep = findViewById(R.id.pnlTapToRotate);
		modeOptionsStep = findViewById(R.id.pnlModeOptionsMenu);
		edgeFilterStep = findViewById(R.id.pnlEdgeFilter);
		appSettingStep = findViewById(R.id.pnlAppSettingMenu);
		puzzleSettingStep = findViewById(R.id.pnlPuzzleSettingMenu);
		puzzleAreaHelper = findViewById(R.id.pnlPuzzleAreaHelper);
		headerLabel = findViewById(R.id.lblHeader);
		previousButton = findViewById(R.id.btnPreviousStep);
		skipButton = findViewById(R.id.btnSkipTutorial);
		startButton = findViewById(R.id.btnStartPlaying);
		nextButton = findViewById(R.id.btnNextStep);
		handDragHolder = findViewById(R.id.pnlHandDragAltHolder);
		dragPieceImage = findViewById(R.id.imgDragPuzzlePiece);
		handDragImage = findViewById(R.id.imgHandDrag);
		handZoomImage = findViewById(R.id.imgHandZoomIn);
		handRotateImage = findViewById(R.id.imgHandRotate);
		rotatePieceImage = findViewById(R.id.imgRotatePuzzlePiece);
		handClickOptionsImage = findViewById(R.id.imgHandClickOptions);
		handClickEdgeImage = findViewById(R.id.imgHandClickEdge);
		handClickSettingsImage = findViewById(R.id.imgHandClickSettings);
		handClickSettingsAltImage = findViewById(R.id.imgHandClickSettingsAlt);
		stepText = findViewById(R.id.txtTutorialStep);

		previousButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				previousStep();
			}
		});

		skipButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				skipTutorial();
			}
		});

		startButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish(false, true);
			}
		});

		nextButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				nextStep(false, true);
			}
		});

		// Starts fully hidden until one of the show methods is called.
		hideAll();
	}

	public interface TutorialListener{
		public void onSkipped();
		public void onCompleted();
	}

	public void setTouchPassThrough(boolean passThrough){
		// Inverted here because onTouchEvent returns consumeTouches for accepted presses.
		consumeTouches = !passThrough;
	}
}
