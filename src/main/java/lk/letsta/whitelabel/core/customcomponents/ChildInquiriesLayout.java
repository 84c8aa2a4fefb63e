/*
 * Variant of the inquiry list that turns off spectrum row colors, uses the plain font color
 * resource for names, and swaps a row's arrow image for the dark right arrow when the inflated row
 * has one.
 */
package lk.letsta.whitelabel.core.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import lk.letsta.whitelabel.R;

public class ChildInquiriesLayout extends InquiriesLayout {
	public ChildInquiriesLayout(Context context) {
		super(context);
	}

	public ChildInquiriesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChildInquiriesLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected int getInquiriesFontColor() {
		return R.color.font_color;
	}

	@Override
	protected boolean usesSpectrum() {
		return false;
	}

	@Override
	protected void customizeItemView(View itemView) {
		super.customizeItemView(itemView);

		// The super call runs first so base customization still applies, and the null check covers
		// a row layout without an arrow view.
		ImageView arrowView = (ImageView) itemView.findViewById(R.id.arrow);
		if (arrowView != null)
			arrowView.setImageResource(R.drawable.ic_arrow_right_dark);
	}
}
