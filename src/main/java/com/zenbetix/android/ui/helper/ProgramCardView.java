/*
 * Card view that inflates one of three layouts, chosen by points type and membership flag, then
 * fills that layout through bind methods that look up child views by id. Card and stamp icons load
 * asynchronously through Universal Image Loader. The card-image callbacks redraw each image over a
 * blurred outer shadow, and the points variant also draws a points caption. bindStamps either
 * shows text counts or feeds the StampsView twice, first with no icon and again once the icon
 * bitmap arrives. The program's visibility flag and tier name choose text colors and background
 * drawables.
 */
package com.zenbetix.android.ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenbetix.android.R;
import com.zenbetix.android.model.RewardInfo;
import com.zenbetix.android.model.StepUpDetails;
import com.zenbetix.android.ui.StampsView;
import com.zenbetix.android.util.AppUtil;

public class ProgramCardView extends RelativeLayout {

	private static final String TAG = ProgramCardView.class.getSimpleName();

	/**
	 * Held as a field because the icon callback in bindStamps has no view of its own and must
	 * update this one; it is assigned only in bindStamps.
	 */
	private StampsView stampsView;

	/**
	 * Type 6 inflates the custom card, types 2 and 3 inflate the membership or plain card, and any
	 * other type inflates nothing, leaving the layout empty.
	 */
	public ProgramCardView(Context context, int pointsType, boolean membership) {

		super(context);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (pointsType == 6) { // Custom
			layoutInflater.inflate(R.layout.view_custom_card, this, true);
		} else if (pointsType == 2 || pointsType == 3) {
			if(membership){
				layoutInflater.inflate(R.layout.fragment_membership_card, this, true);

			}else{
				layoutInflater.inflate(R.layout.fragment_card, this, true);

			}
		}
	}

	/**
	 * Each field is written only when its source string is non-empty, so an empty value leaves the
	 * earlier text or image in place. The description goes into the program_name view and the
	 * image URL into the program_description view.
	 */
	public void bindProgramInfo(StepUpDetails program){
		// program icon (use image URL from server)
		if (!TextUtils.isEmpty(program.getName())) {

			ImageView programIconImageView = (ImageView)findViewById(R.id.program_icon);
			String programIconUrl = "https://dashboard.example/" + program.getName();
			// Options shared by every load in this class: cache in memory and on disk, show the
			// blank drawable while loading, for an empty URI and on failure, and fade in over 500
			// ms.
			ImageLoader.getInstance().displayImage(programIconUrl
					, programIconImageView
					, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.showImageOnLoading(R.drawable.blank)
					.showImageForEmptyUri(R.drawable.blank)
					.showImageOnFail(R.drawable.blank)
					.displayer(new FadeInBitmapDisplayer(500))
					.build());
		}
		if (!TextUtils.isEmpty(program.getDescription())) {
			((AutoResizeTextView)findViewById(R.id.program_name)).setText(program.getDescription());
		}
		if (!TextUtils.isEmpty(program.getImageUrl())) {
			((AutoResizeTextView)findViewById(R.id.program_description)).setText(program.getImageUrl());

		}
	}

	public void bindCardImage(final FragmentActivity activity, StepUpDetails program){

		final RewardInfo rewardInfo = program.getRewardInfo();
		final ImageView programIconImageView = (ImageView)findViewById(R.id.program_icon);
		final AutoResizeTextView programNameTextView = (AutoResizeTextView)findViewById(R.id.program_name);
		final AutoResizeTextView programDescriptionTextView = (AutoResizeTextView)findViewById(R.id.program_description);

		// Sort order 0 shows and styles the icon, name and description, and 1 hides them; any
		// other value leaves their visibility as it was.
		if (rewardInfo.getSortOrder() ==0) {
			bindProgramInfo(program);
			programIconImageView.setVisibility(View.VISIBLE);
			programNameTextView.setVisibility(View.VISIBLE);
			programDescriptionTextView.setVisibility(View.VISIBLE);

			// The reward count acts as the style selector for applyTextStyle: 1 gives the passed
			// grey with a white shadow, 2 gives white text with a black shadow.
			applyTextStyle(programNameTextView, rewardInfo.getCount(), getResources().getColor(R.color.grey85));
			applyTextStyle(programDescriptionTextView, rewardInfo.getCount(), getResources().getColor(R.color.grey51));

		} else if (rewardInfo.getSortOrder() == 1) {
			programIconImageView.setVisibility(View.GONE);
			programNameTextView.setVisibility(View.GONE);
			programDescriptionTextView.setVisibility(View.GONE);
		}

		final ImageView imageCard = (ImageView)findViewById(R.id.img_card);
		String imageUrl = "https://dashboard.example/" + rewardInfo.getLabel();
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(R.drawable.blank)
				.showImageForEmptyUri(R.drawable.blank)
				.showImageOnFail(R.drawable.blank)
				.displayer(new FadeInBitmapDisplayer(500))
				.build();

		ImageLoader.getInstance().displayImage(imageUrl, imageCard, options, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				// Draw the image over its blurred outer shadow.
				BlurMaskFilter blurFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.OUTER);
				Paint shadowPaint = new Paint();
				shadowPaint.setMaskFilter(blurFilter);
				int[] offsetXY = new int[2];
				// With an OUTER blur, extractAlpha returns a mask larger than the image and fills
				// offsetXY with where that mask sits relative to the image. For an offset of (-5,
				// -5), the image is drawn at (5, 5) below.
				Bitmap shadowMask = loadedImage.extractAlpha(shadowPaint, offsetXY);

				// The mask is copied to a mutable ARGB_8888 bitmap because a Canvas needs a
				// mutable target and the colored image must be drawn onto it.
				Bitmap targetBitmap = shadowMask.copy(Bitmap.Config.ARGB_8888, true);

				AppUtil.setPremultipliedAlpha(targetBitmap);

				Canvas canvas = new Canvas(targetBitmap);
				canvas.drawBitmap(loadedImage, -offsetXY[0], -offsetXY[1], null);

				((ImageView) view).setImageBitmap(targetBitmap);
			}
		});

		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// The size is set synchronously, so the placeholder already takes the final shape. The
		// card spans the screen width at a 590:390 ratio; for a width of 1080, the height is 1080
		// × 390 / 590 ≈ 713.9, truncated to 713.
		float width  = outMetrics.widthPixels;
		imageCard.getLayoutParams().width = (int)width;
		imageCard.getLayoutParams().height = (int)(width * 390/590);
	}

	/**
	 * Sets every field unconditionally, with no empty checks, and puts the link URL into
	 * card_status.
	 */
	public void bindProgramCard(StepUpDetails program){
		// program icon (use image URL from server)
		ImageView programIconImageView = (ImageView)findViewById(R.id.program_icon);
		String programIconUrl = "https://dashboard.example/" + program.getName();
		ImageLoader.getInstance().displayImage(programIconUrl
				, programIconImageView
				, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(R.drawable.blank)
				.showImageForEmptyUri(R.drawable.blank)
				.showImageOnFail(R.drawable.blank)
				.displayer(new FadeInBitmapDisplayer(500))
				.build());

		((TextView)findViewById(R.id.program_name)).setText(program.getDescription());
		((TextView)findViewById(R.id.program_description)).setText(program.getImageUrl());
		((TextView)findViewById(R.id.card_status)).setText(program.getLinkUrl());

		// add button
		ImageButton addButton = (ImageButton)findViewById(R.id.card_add);
		// The add button appears only for a program that is not visible.
		if (program.isVisible() == false) {
			addButton.setVisibility(View.VISIBLE);
		} else {
			addButton.setVisibility(View.GONE);
		}
	}

	/**
	 * numberOfPrograms is used as the stamp offset, stampCardsPerLine as the column count, and
	 * isDefault as the reverse flag.
	 */
	public void bindStamps(final FragmentActivity activity, final StepUpDetails program,
			final int numberOfPrograms, final int stampCardsPerLine,
			final boolean isDefault) {

		final int offset = numberOfPrograms;
		final int columns = stampCardsPerLine;
		final boolean reverse = isDefault;
		final String[] labels = StampsView.formatStampDates(program.getLabel());

		stampsView = (StampsView)findViewById(R.id.custom_stamps);
		LinearLayout customStampsText = (LinearLayout)findViewById(R.id.custom_stamps_text);

		// Above 21 points, the card shows two text lines instead of the stamp grid.
		if (program.getPoints() > 21) {
			TextView firstLineTextView = (TextView)customStampsText.findViewById(R.id.custom_stamps_text_top);
			TextView secondLineTextView = (TextView)customStampsText.findViewById(R.id.custom_stamps_text_bottom);

			int gravity = 1;
			// The style selector stays 1 if reading the reward info or its count throws.
			try {
				gravity = program.getRewardInfo().getCount();
			} catch (Exception e) {
				// Ignore this Exception.
			}

			applyTextStyle(firstLineTextView, gravity, 0xFFFFFFFF);
			applyTextStyle(secondLineTextView, gravity, 0xFFFFFFFF);

			int stamps = 0;
			if (program.getLevel() > 0) {
				// Stamps equals the smaller of points and level minus points × offset, and is 0
				// when level is not positive. Example: 10 points, level 25, offset 2 gives min(10,
				// 5) = 5.
				stamps = Math.min(program.getPoints() , program.getLevel() - program.getPoints() * offset);
			}	

			firstLineTextView.setText(String.valueOf(stamps)); // This NOT support Locale.
			secondLineTextView.setText(String.valueOf(program.getPoints())); // This NOT support Locale.

			//format depending on locale
			Resources r = activity.getResources();
			// The plain numbers set just above are replaced here by resource strings; stamps
			// selects the plural form and also fills it in.
			firstLineTextView.setText(r.getQuantityString(R.plurals.n_stamps, stamps, stamps));
			secondLineTextView.setText(String.format(r.getString(R.string.custom_card_status_bottom), program.getPoints()));

			customStampsText.setVisibility(program.isVisible() ? View.VISIBLE : View.GONE);
			stampsView.setVisibility(View.GONE); // Not displayed.
		} else {
			String iconUrl = "https://dashboard.example/" + program.getRewardInfo().getIconUrl();

			// The stamps are drawn at once without an icon, so the grid shows before the icon
			// finishes loading; the callback repeats this with the bitmap.
			stampsView.setStamps(offset, program.getPoints(), program.getRewardInfo(), program.getRanks(), null /* bitmap */);

			int stamps = 0;
			if (program.getLevel() > 0) {
				stamps = Math.min(program.getPoints() , program.getLevel() - program.getPoints() * offset);
			}

			stampsView.updateStampVisibility(labels, offset, stamps, program.getPoints(), columns, reverse, program.getRanks(), program.getRewards());

			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.showImageOnLoading(R.drawable.blank)
					.showImageForEmptyUri(R.drawable.blank)
					.showImageOnFail(R.drawable.blank)
					.build();

			// loadImage is not bound to a view and decodes to about 144×144, so the callback
			// reaches the grid through the stampsView field.
			ImageSize targetSize = new ImageSize(144, 144);

			ImageLoader.getInstance().loadImage(iconUrl, targetSize, options, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {

					stampsView.setStamps(offset, program.getPoints(), program.getRewardInfo(), program.getRanks(), loadedImage);

					int stamps = 0;
					if (program.getLevel() > 0) {
						stamps = Math.min(program.getPoints() , program.getLevel() - offset * program.getPoints());
					}

					stampsView.updateStampVisibility(labels, offset, stamps
							, program.getPoints(), columns, reverse, program.getRanks(), program.getRewards());

					// The grid's visibility is set only after the icon load finishes or fails.
					stampsView.setVisibility(program.isVisible() ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {

					stampsView.setVisibility(program.isVisible() ? View.VISIBLE : View.GONE);
				}
			});

			customStampsText.setVisibility(View.GONE);
		}

	}

	/**
	 * The status text and description show only for a visible program. Visible programs with a
	 * hint get a tier layout, visible programs without one get the default background, and others
	 * are greyed with the not_added background.
	 */
	public void bindStatus(final FragmentActivity activity, StepUpDetails program) {
		TextView statusTextView = (TextView)findViewById(R.id.card_status);
		statusTextView.setTextColor(activity.getResources().getColor(R.color.red));
		statusTextView.setVisibility(program.isVisible() ? View.VISIBLE : View.GONE);

		TextView statusDescription = (TextView)findViewById(R.id.card_status_text);
		statusDescription.setVisibility(program.isVisible() ? View.VISIBLE : View.GONE);
		statusDescription.setTextColor(getResources().getColor(R.color.htc_fix_text_color)); // HTC Fix

		TextView programName = (TextView)findViewById(R.id.program_name);
		programName.setTextColor(getResources().getColor(R.color.htc_fix_text_color)); // HTC Fix
		TextView programDescription = (TextView)findViewById(R.id.program_description);
		programDescription.setTextColor(getResources().getColor(R.color.htc_fix_text_color)); // HTC Fix

		if (program.isVisible()) {
			if (!TextUtils.isEmpty(program.getHint())) { // has Tier.
				programDescription.setTextSize(20);
				// The button text is shown big and bold, with its percentages highlighted, above
				// the hint.
				programDescription.setText(Html.fromHtml(
						String.format("<big><big><b>%s</b></big></big><br>%s"
								, highlightPercent(program.getButtonText())
								, program.getHint()
								)
						));
				programDescription.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

				// Tiers can apply tier images.
				setTierBackground(program.getShareUrl()); // Set tier as ShareUrl.
			} else {
				programDescription.setText(program.getImageUrl());

				// Set No Tier image.
				setTierBackground("");
			}
		} else {
			int grayOutColor = activity.getResources().getColor(R.color.translucent_grey02);
			programName.setTextColor(grayOutColor);
			programDescription.setTextColor(grayOutColor);

			setTierBackground("not_added"); // Set not_added tier.
		}
	}

	/**
	 * Does the same as bindCardImage's image part, and for a visible program also paints the
	 * points caption into the shadowed bitmap.
	 */
	public void bindPointsImage(final FragmentActivity activity, final StepUpDetails program) {

		final ImageView imageCard = (ImageView)findViewById(R.id.img_card);
		String imageUrl = "https://dashboard.example/" + program.getRewardInfo().getLabel();
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(R.drawable.blank)
				.showImageForEmptyUri(R.drawable.blank)
				.showImageOnFail(R.drawable.blank)
				.displayer(new FadeInBitmapDisplayer(500))
				.build();

		ImageLoader.getInstance().displayImage(imageUrl, imageCard, options, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				// Draw the image over its blurred outer shadow.
				BlurMaskFilter blurFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.OUTER);
				Paint shadowPaint = new Paint();
				shadowPaint.setMaskFilter(blurFilter);
				int[] offsetXY = new int[2];
				Bitmap shadowMask = loadedImage.extractAlpha(shadowPaint, offsetXY);

				Bitmap targetBitmap = shadowMask.copy(Bitmap.Config.ARGB_8888, true);

				AppUtil.setPremultipliedAlpha(targetBitmap);

				Canvas canvas = new Canvas(targetBitmap);
				canvas.drawBitmap(loadedImage, -offsetXY[0], -offsetXY[1], null);

				((ImageView) view).setImageBitmap(targetBitmap);

				// Draw text
				/* START - Draw "points" text at center on a image. */
				if (program.isVisible()) {

					int width = canvas.getWidth();
					int height = canvas.getHeight();
					// The caption is 36 px text, centered horizontally, with its baseline 36 px
					// below the middle; on a 600×400 bitmap it sits at (300, 236).
					float textHeightOffset = 36;

					Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					textPaint.setColor(Color.WHITE);
					textPaint.setTextSize(36);
					textPaint.setTextAlign(Paint.Align.CENTER);
					// The n_points format string receives the link URL as its argument.
					canvas.drawText(String.format(activity.getString(R.string.n_points), program.getLinkUrl())
							, width / 2, height / 2 + textHeightOffset, textPaint);
				}
				/* END - Draw "points" text at center on a image. */
			}
		});

		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float width  = outMetrics.widthPixels;
		imageCard.getLayoutParams().width = (int)width;
		imageCard.getLayoutParams().height = (int)(width * 390/590);

	}
	/**
	 * A visible program shows the member label at size 12 on the plain background; otherwise the
	 * name and description are greyed, the status is hidden, and the not_added background is used.
	 */
	public void bindBackground(final FragmentActivity activity, StepUpDetails program){


		RelativeLayout cardContent = (RelativeLayout)findViewById(R.id.card_content);

		TextView programName = (TextView)findViewById(R.id.program_name);

		TextView programDescription = (TextView)findViewById(R.id.program_description);

		TextView statusTextView = (TextView)findViewById(R.id.card_status);


		if (program.isVisible()) {

			statusTextView.setVisibility(View.VISIBLE); // Must be displayed.
			statusTextView.setText(R.string.member);
			statusTextView.setTextSize(12);

			cardContent.setBackgroundResource(R.drawable.card_background);
		} else {
			// Gray out.
			int grayOutColor = activity.getResources().getColor(R.color.translucent_grey02);
			programName.setTextColor(grayOutColor);
			programDescription.setTextColor(grayOutColor);

			statusTextView.setVisibility(View.GONE); // Not necessary. Must be hidden.

			cardContent.setBackgroundResource(R.drawable.card_background_not_added);

		}
	}

	/**
	 * Style 1 uses the given color, or black when the given color is opaque white, with a white
	 * shadow. Style 2 forces white text with a black shadow. Any other value changes nothing;
	 * bindStamps passes white, so its style 1 text comes out black.
	 */
	private void applyTextStyle(TextView textView, int gravity, int alignmentLeftArgbColor) {
		if (gravity == 1) {
			if (alignmentLeftArgbColor != 0xFFFFFFFF) {
				textView.setTextColor(alignmentLeftArgbColor);
			} else {
				textView.setTextColor(0xFF000000);
			}
			textView.setShadowLayer(2.0F, 1.0F, 1.0F, 0xFFFFFFFF);
		} else if (gravity == 2) {
			textView.setTextColor(0xFFFFFFFF);
			textView.setShadowLayer(2.0F, 1.0F, 1.0F, 0xFF000000);
		}
	}

	private String highlightPercent(String targetString) {

		// A null input is returned as null. Each run of digits followed by % is wrapped whole ($0)
		// in big red font tags, so "50% off" gets its "50%" highlighted; in "12.5%" only "5%"
		// matches.
		return targetString == null ? null : targetString.replaceAll("\\d+%", "<big><font color=\"#FF0000\">$0</font></big>");
	}

	/**
	 * Sets the card background for the given tier name.
	 */
	private void setTierBackground(String tierName) {

		RelativeLayout cardContent = (RelativeLayout)findViewById(R.id.card_content);

		// Matching is exact and case-sensitive, so an empty name, "Gold" or any unknown name falls
		// through to the plain card background.
		if ("bronze".equals(tierName)) {
			cardContent.setBackgroundResource(R.drawable.card_background_bronze);
		} else if ("silver".equals(tierName)) {
			cardContent.setBackgroundResource(R.drawable.card_background_silver);
		} else if ("gold".equals(tierName)) {
			cardContent.setBackgroundResource(R.drawable.card_background_gold);
		} else if ("platinum".equals(tierName)) {
			cardContent.setBackgroundResource(R.drawable.card_background_platinum);
		} else if ("not_added".equals(tierName)) {
			cardContent.setBackgroundResource(R.drawable.card_background_not_added);
		} else {
			cardContent.setBackgroundResource(R.drawable.card_background);
		}
	}

}
