/*
 * Shows a list of app cards, each built from an included layout with an icon, a name, four intro
 * lines, a collapsible content area and a download link. Tapping a card toggles its content area
 * through the fragment's shared onClick. Tapping a download link fills in one shared ACTION_VIEW
 * intent with one of two URIs per app, chosen by whether the device locale equals simplified
 * Chinese, and starts it. onCreate must run before onCreateView because the listeners read the
 * locale flag and the intent that onCreate sets up. The driving recorder card is hidden outside
 * that locale.
 */
package com.obvarex.android.libcommonsv7;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarex.android.busroutes.R;

import java.util.Locale;

public class AllappsFragment extends Fragment implements View.OnClickListener {
	private String mParam1;
	private String mParam2;

	private View rootView;

	/**
	 * Roots of the included cards; their ids are what onClick switches on.
	 */
	private View gpsTrackerView;
	private View passwordSaferView;
	private View drivingRecorderView;
	private View wqbView;
	private View familyTrackerView;
	private View myTrackView;

	/**
	 * The llMain area of each card, the part that onClick shows or hides.
	 */
	private View gpsTrackerContent;
	private View passwordSaferContent;
	private View drivingRecorderContent;
	private View wqbContent;
	private View familyTrackerContent;
	private View myTrackContent;

	/**
	 * One instance is shared by every download listener; each one overwrites the data before
	 * starting it, so no earlier URI carries over.
	 */
	Intent downloadIntent;
	/**
	 * Computed in onCreate by exact Locale equality, so language and country must both match; a
	 * Chinese locale with another country or no country counts as false.
	 */
	boolean isChineseLocale;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments bundle, both params stay null.
		if (getArguments() != null) {
			mParam1 = getArguments().getString("param1");
			mParam2 = getArguments().getString("param2");
		}
		
		Configuration config = getResources().getConfiguration();
		
		isChineseLocale = config.locale.equals(Locale.SIMPLIFIED_CHINESE);
		
		// Only the action is set here; the URI is chosen when a download link is tapped.
		downloadIntent = new Intent();
		downloadIntent.setAction(Intent.ACTION_VIEW);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_allapps, container, false);
		
		gpsTrackerView = rootView.findViewById(R.id.incGpsTracker);
		passwordSaferView = rootView.findViewById(R.id.incPasswordSafer);
		drivingRecorderView = rootView.findViewById(R.id.incDrivingRecorder);
		wqbView = rootView.findViewById(R.id.incWqb);
		familyTrackerView = rootView.findViewById(R.id.incFamilyTracker);
		myTrackView = rootView.findViewById(R.id.incMyTrack);
		
		// Every card shares the child id llMain, so each lookup must be scoped to its own card;
		// searching rootView would return only the first card's area.
		gpsTrackerContent = gpsTrackerView.findViewById(R.id.llMain);
		passwordSaferContent = passwordSaferView.findViewById(R.id.llMain);
		drivingRecorderContent = drivingRecorderView.findViewById(R.id.llMain);
		wqbContent = wqbView.findViewById(R.id.llMain);
		familyTrackerContent = familyTrackerView.findViewById(R.id.llMain);
		myTrackContent = myTrackView.findViewById(R.id.llMain);

		// The fragment itself handles clicks on all six card roots and tells them apart by view
		// id.
		gpsTrackerView.setOnClickListener(this);
		passwordSaferView.setOnClickListener(this);
		drivingRecorderView.setOnClickListener(this);
		wqbView.setOnClickListener(this);
		familyTrackerView.setOnClickListener(this);
		myTrackView.setOnClickListener(this);
		
		((ImageView)gpsTrackerView.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.gps_tracker);
		((TextView)gpsTrackerView.findViewById(R.id.tvAppName)).setText(R.string.gpsTracker);
		((TextView)gpsTrackerView.findViewById(R.id.tvIntro0)).setText(R.string.gpsTracker_intro0);
		((TextView)gpsTrackerView.findViewById(R.id.tvIntro1)).setText(R.string.gpsTracker_intro1);
		((TextView)gpsTrackerView.findViewById(R.id.tvIntro2)).setText(R.string.gpsTracker_intro2);
		((TextView)gpsTrackerView.findViewById(R.id.tvIntro3)).setText(R.string.gpsTracker_intro3);
		
		((ImageView)passwordSaferView.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.password_safer);
		((TextView)passwordSaferView.findViewById(R.id.tvAppName)).setText(R.string.passwordSafer);
		((TextView)passwordSaferView.findViewById(R.id.tvIntro0)).setText(R.string.passwordSafer_intro0);
		((TextView)passwordSaferView.findViewById(R.id.tvIntro1)).setText(R.string.passwordSafer_intro1);
		((TextView)passwordSaferView.findViewById(R.id.tvIntro2)).setText(R.string.passwordSafer_intro2);
		((TextView)passwordSaferView.findViewById(R.id.tvIntro3)).setText(R.string.passwordSafer_intro3);
		
		((ImageView)drivingRecorderView.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.driving_recorder);
		((TextView)drivingRecorderView.findViewById(R.id.tvAppName)).setText(R.string.drivingRecorder);
		((TextView)drivingRecorderView.findViewById(R.id.tvIntro0)).setText(R.string.drivingRecorder_intro0);
		((TextView)drivingRecorderView.findViewById(R.id.tvIntro1)).setText(R.string.drivingRecorder_intro1);
		((TextView)drivingRecorderView.findViewById(R.id.tvIntro2)).setText(R.string.drivingRecorder_intro2);
		((TextView)drivingRecorderView.findViewById(R.id.tvIntro3)).setText(R.string.drivingRecorder_intro3);
		
		((ImageView)wqbView.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.wqb);
		((TextView)wqbView.findViewById(R.id.tvAppName)).setText(R.string.wqb);
		((TextView)wqbView.findViewById(R.id.tvIntro0)).setText(R.string.wqb_intro0);
		((TextView)wqbView.findViewById(R.id.tvIntro1)).setText(R.string.wqb_intro1);
		((TextView)wqbView.findViewById(R.id.tvIntro2)).setText(R.string.wqb_intro2);
		((TextView)wqbView.findViewById(R.id.tvIntro3)).setText(R.string.wqb_intro3);
		
		((ImageView)familyTrackerView.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.family_tracker);
		((TextView)familyTrackerView.findViewById(R.id.tvAppName)).setText(R.string.familyTracker);
		((TextView)familyTrackerView.findViewById(R.id.tvIntro0)).setText(R.string.familyTracker_intro0);
		((TextView)familyTrackerView.findViewById(R.id.tvIntro1)).setText(R.string.familyTracker_intro1);
		((TextView)familyTrackerView.findViewById(R.id.tvIntro2)).setText(R.string.familyTracker_intro2);
		((TextView)familyTrackerView.findViewById(R.id.tvIntro3)).setText(R.string.familyTracker_intro3);
		
		((ImageView)myTrackView.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.mytrack);
		((TextView)myTrackView.findViewById(R.id.tvAppName)).setText(R.string.myTrack);
		((TextView)myTrackView.findViewById(R.id.tvIntro0)).setText(R.string.myTrack_intro0);
		((TextView)myTrackView.findViewById(R.id.tvIntro1)).setText(R.string.myTrack_intro1);
		((TextView)myTrackView.findViewById(R.id.tvIntro2)).setText(R.string.myTrack_intro2);
		((TextView)myTrackView.findViewById(R.id.tvIntro3)).setText(R.string.myTrack_intro3);
		
		// Setting a listener makes tvDownload clickable, so a tap on it is consumed there and does
		// not also toggle the card's content.
		gpsTrackerView.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The branch is decided by the flag from onCreate; the Chinese locale gets a
				// direct file link, and the others get a store listing.
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("https://www.apps.example/downloads/gpsTrackerBd.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.gpsTracker"));
					startActivity(downloadIntent);
				}
			}
		});
		// Same pattern as above: set the shared intent's data, then start it.
		passwordSaferView.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("https://www.apps.example/downloads/passwordSafer.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.passwordSafer"));
					startActivity(downloadIntent);
				}
			}
		});
		drivingRecorderView.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("https://www.apps.example/downloads/DrivingRecorder.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.mytracks"));
					startActivity(downloadIntent);
				}
			}
		});
		wqbView.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("https://www.apps.example/downloads/wqb.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.wqb"));
					startActivity(downloadIntent);
				}
			}
		});
		// Same locale split as the other cards, with this card's own pair of URIs.
		familyTrackerView.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("https://www.apps.example/downloads/FamilyTrackerBD.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.familytrackergg"));
					startActivity(downloadIntent);
				}
			}
		});
		myTrackView.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("https://www.apps.example/downloads/MyTrackBD.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.mytracks"));
					startActivity(downloadIntent);
				}
			}
		});
		
		// GONE removes the card from the layout so the cards around it close up; its listeners
		// stay attached.
		if (!isChineseLocale)
			drivingRecorderView.setVisibility(View.GONE); // Only available for Chinese Locale.

		return rootView;
	}

	/**
	 * Each tap flips the matching content area between VISIBLE and GONE. Example: an area that
	 * starts INVISIBLE becomes VISIBLE on the first tap, because any state other than VISIBLE maps
	 * to VISIBLE.
	 */
	@Override
	public void onClick(View v) {
		// Clicks from views other than the six card roots match no branch and are ignored.
		if (v.getId() == R.id.incGpsTracker) {
			gpsTrackerContent.setVisibility(gpsTrackerContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == R.id.incPasswordSafer) {
			passwordSaferContent.setVisibility(passwordSaferContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == R.id.incDrivingRecorder) {
			drivingRecorderContent.setVisibility(drivingRecorderContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == R.id.incWqb) {
			wqbContent.setVisibility(wqbContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == R.id.incFamilyTracker) {
			familyTrackerContent.setVisibility(familyTrackerContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == R.id.incMyTrack) {
			myTrackContent.setVisibility(myTrackContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

}
