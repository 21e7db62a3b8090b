/*
 * Builds 300 ms translate animations that slide a view vertically by its own height or
 * horizontally by the parent's width. Each call returns a new instance, so callers can start
 * several at once without sharing state.
 */
package cn.lantaria.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 平移动画
 */
public class AnimationControl {
	/** 动画时长 */
	private static final int DURATION = 300;

	/** 向上移出(相对自身) */
	public static TranslateAnimation outToUpAnimation() {
		return create(Animation.RELATIVE_TO_SELF, 0.0f, 0.0f, 0.0f, -1.0f);
	}

	/** 从上方移入(相对自身) */
	public static TranslateAnimation inFromUpAnimation() {
		return create(Animation.RELATIVE_TO_SELF, 0.0f, 0.0f, -1.0f, 0.0f);
	}

	/** 从右边移入 */
	public static TranslateAnimation inFromRightAnimation() {
		return create(Animation.RELATIVE_TO_PARENT, 1.0f, 0.0f, 0.0f, 0.0f);
	}

	/** 向左边移出 */
	public static TranslateAnimation outToLeftAnimation() {
		return create(Animation.RELATIVE_TO_PARENT, 0.0f, -1.0f, 0.0f, 0.0f);
	}

	/** 从左边移入 */
	public static TranslateAnimation inFromLeftAnimation() {
		return create(Animation.RELATIVE_TO_PARENT, -1.0f, 0.0f, 0.0f, 0.0f);
	}

	/** 向右边移出 */
	public static TranslateAnimation outToRightAnimation() {
		return create(Animation.RELATIVE_TO_PARENT, 0.0f, 1.0f, 0.0f, 0.0f);
	}

	/**
	 * The same unit type applies to all four coordinates. For example, RELATIVE_TO_PARENT with
	 * fromX 1.0 starts one full parent width to the right and ends at toX 0.0, the normal
	 * position.
	 */
	private static TranslateAnimation create(int type, float fromX, float toX,
			float fromY, float toY) {
		TranslateAnimation animation = new TranslateAnimation(type, fromX,
				type, toX, type, fromY, type, toY);
		animation.setDuration(DURATION);
		return animation;
	}
}
