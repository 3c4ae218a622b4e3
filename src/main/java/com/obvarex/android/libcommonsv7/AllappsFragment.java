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

import java.util.Locale;

public class AllappsFragment extends Fragment implements View.OnClickListener {
	private String mParam1;
	private String mParam2;

	private View rootView;

	private View gpsTrackerView;
	private View passwordSaferView;
	private View drivingRecorderView;
	private View wqbView;
	private View familyTrackerView;
	private View myTrackView;

	private View gpsTrackerContent;
	private View passwordSaferContent;
	private View drivingRecorderContent;
	private View wqbContent;
	private View familyTrackerContent;
	private View myTrackContent;

	Intent downloadIntent;
	boolean isChineseLocale;

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		if (q != null) {
			mParam1 = q.getString("param1");
			mParam2 = q.getString("param2");
		}
		
		Configuration config = getResources().getConfiguration();
		
		isChineseLocale = config.locale.equals(Locale.SIMPLIFIED_CHINESE);
		
		downloadIntent = new Intent();
		downloadIntent.setAction(Intent.ACTION_VIEW);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.Layouts.fragment_allapps, container, false);
		
		gpsTrackerView = rootView.findViewById(AppResources.ViewIds.incGpsTracker);
		passwordSaferView = rootView.findViewById(AppResources.ViewIds.incPasswordSafer);
		drivingRecorderView = rootView.findViewById(AppResources.ViewIds.incDrivingRecorder);
		wqbView = rootView.findViewById(AppResources.ViewIds.incWqb);
		familyTrackerView = rootView.findViewById(AppResources.ViewIds.incFamilyTracker);
		myTrackView = rootView.findViewById(AppResources.ViewIds.incMyTrack);
		
		gpsTrackerContent = gpsTrackerView.findViewById(AppResources.ViewIds.llMain);
		passwordSaferContent = passwordSaferView.findViewById(AppResources.ViewIds.llMain);
		drivingRecorderContent = drivingRecorderView.findViewById(AppResources.ViewIds.llMain);
		wqbContent = wqbView.findViewById(AppResources.ViewIds.llMain);
		familyTrackerContent = familyTrackerView.findViewById(AppResources.ViewIds.llMain);
		myTrackContent = myTrackView.findViewById(AppResources.ViewIds.llMain);

		gpsTrackerView.setOnClickListener(this);
		passwordSaferView.setOnClickListener(this);
		drivingRecorderView.setOnClickListener(this);
		wqbView.setOnClickListener(this);
		familyTrackerView.setOnClickListener(this);
		myTrackView.setOnClickListener(this);
		
		((ImageView)gpsTrackerView.findViewById(AppResources.ViewIds.ivApp)).setBackgroundResource(AppResources.Drawables.gps_tracker);
		((TextView)gpsTrackerView.findViewById(AppResources.ViewIds.tvAppName)).setText(AppResources.Strings.gpsTracker);
		((TextView)gpsTrackerView.findViewById(AppResources.ViewIds.tvIntro0)).setText(AppResources.Strings.gpsTracker_intro0);
		((TextView)gpsTrackerView.findViewById(AppResources.ViewIds.tvIntro1)).setText(AppResources.Strings.gpsTracker_intro1);
		((TextView)gpsTrackerView.findViewById(AppResources.ViewIds.tvIntro2)).setText(AppResources.Strings.gpsTracker_intro2);
		((TextView)gpsTrackerView.findViewById(AppResources.ViewIds.tvIntro3)).setText(AppResources.Strings.gpsTracker_intro3);
		
		((ImageView)passwordSaferView.findViewById(AppResources.ViewIds.ivApp)).setBackgroundResource(AppResources.Drawables.password_safer);
		((TextView)passwordSaferView.findViewById(AppResources.ViewIds.tvAppName)).setText(AppResources.Strings.passwordSafer);
		((TextView)passwordSaferView.findViewById(AppResources.ViewIds.tvIntro0)).setText(AppResources.Strings.passwordSafer_intro0);
		((TextView)passwordSaferView.findViewById(AppResources.ViewIds.tvIntro1)).setText(AppResources.Strings.passwordSafer_intro1);
		((TextView)passwordSaferView.findViewById(AppResources.ViewIds.tvIntro2)).setText(AppResources.Strings.passwordSafer_intro2);
		((TextView)passwordSaferView.findViewById(AppResources.ViewIds.tvIntro3)).setText(AppResources.Strings.passwordSafer_intro3);
		
		((ImageView)drivingRecorderView.findViewById(AppResources.ViewIds.ivApp)).setBackgroundResource(AppResources.Drawables.driving_recorder);
		((TextView)drivingRecorderView.findViewById(AppResources.ViewIds.tvAppName)).setText(AppResources.Strings.drivingRecorder);
		((TextView)drivingRecorderView.findViewById(AppResources.ViewIds.tvIntro0)).setText(AppResources.Strings.drivingRecorder_intro0);
		((TextView)drivingRecorderView.findViewById(AppResources.ViewIds.tvIntro1)).setText(AppResources.Strings.drivingRecorder_intro1);
		((TextView)drivingRecorderView.findViewById(AppResources.ViewIds.tvIntro2)).setText(AppResources.Strings.drivingRecorder_intro2);
		((TextView)drivingRecorderView.findViewById(AppResources.ViewIds.tvIntro3)).setText(AppResources.Strings.drivingRecorder_intro3);
		
		((ImageView)wqbView.findViewById(AppResources.ViewIds.ivApp)).setBackgroundResource(AppResources.Drawables.wqb);
		((TextView)wqbView.findViewById(AppResources.ViewIds.tvAppName)).setText(AppResources.Strings.wqb);
		((TextView)wqbView.findViewById(AppResources.ViewIds.tvIntro0)).setText(AppResources.Strings.wqb_intro0);
		((TextView)wqbView.findViewById(AppResources.ViewIds.tvIntro1)).setText(AppResources.Strings.wqb_intro1);
		((TextView)wqbView.findViewById(AppResources.ViewIds.tvIntro2)).setText(AppResources.Strings.wqb_intro2);
		((TextView)wqbView.findViewById(AppResources.ViewIds.tvIntro3)).setText(AppResources.Strings.wqb_intro3);
		
		((ImageView)familyTrackerView.findViewById(AppResources.ViewIds.ivApp)).setBackgroundResource(AppResources.Drawables.family_tracker);
		((TextView)familyTrackerView.findViewById(AppResources.ViewIds.tvAppName)).setText(AppResources.Strings.familyTracker);
		((TextView)familyTrackerView.findViewById(AppResources.ViewIds.tvIntro0)).setText(AppResources.Strings.familyTracker_intro0);
		((TextView)familyTrackerView.findViewById(AppResources.ViewIds.tvIntro1)).setText(AppResources.Strings.familyTracker_intro1);
		((TextView)familyTrackerView.findViewById(AppResources.ViewIds.tvIntro2)).setText(AppResources.Strings.familyTracker_intro2);
		((TextView)familyTrackerView.findViewById(AppResources.ViewIds.tvIntro3)).setText(AppResources.Strings.familyTracker_intro3);
		
		((ImageView)myTrackView.findViewById(AppResources.ViewIds.ivApp)).setBackgroundResource(AppResources.Drawables.mytrack);
		((TextView)myTrackView.findViewById(AppResources.ViewIds.tvAppName)).setText(AppResources.Strings.myTrack);
		((TextView)myTrackView.findViewById(AppResources.ViewIds.tvIntro0)).setText(AppResources.Strings.myTrack_intro0);
		((TextView)myTrackView.findViewById(AppResources.ViewIds.tvIntro1)).setText(AppResources.Strings.myTrack_intro1);
		((TextView)myTrackView.findViewById(AppResources.ViewIds.tvIntro2)).setText(AppResources.Strings.myTrack_intro2);
		((TextView)myTrackView.findViewById(AppResources.ViewIds.tvIntro3)).setText(AppResources.Strings.myTrack_intro3);
		
		gpsTrackerView.findViewById(AppResources.ViewIds.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("http://www.apps.example/downloads/gpsTrackerBd.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.gpsTracker"));
					startActivity(downloadIntent);
				}
			}
		});
		passwordSaferView.findViewById(AppResources.ViewIds.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("http://www.apps.example/downloads/passwordSafer.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.passwordSafer"));
					startActivity(downloadIntent);
				}
			}
		});
		drivingRecorderView.findViewById(AppResources.ViewIds.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("http://www.apps.example/downloads/DrivingRecorder.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.mytracks"));
					startActivity(downloadIntent);
				}
			}
		});
		wqbView.findViewById(AppResources.ViewIds.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("http://www.apps.example/downloads/wqb.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.wqb"));
					startActivity(downloadIntent);
				}
			}
		});
		familyTrackerView.findViewById(AppResources.ViewIds.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("http://www.apps.example/downloads/FamilyTrackerBD.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.familytrackergg"));
					startActivity(downloadIntent);
				}
			}
		});
		myTrackView.findViewById(AppResources.ViewIds.tvDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChineseLocale) {
					downloadIntent.setData(Uri.parse("http://www.apps.example/downloads/MyTrackBD.apk"));
					startActivity(downloadIntent);
				} else {
					downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.mytracks"));
					startActivity(downloadIntent);
				}
			}
		});
		
		if (!isChineseLocale)
			drivingRecorderView.setVisibility(View.GONE); // Only available for Chinese Locale.

		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == AppResources.ViewIds.incGpsTracker) {
			gpsTrackerContent.setVisibility(gpsTrackerContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == AppResources.ViewIds.incPasswordSafer) {
			passwordSaferContent.setVisibility(passwordSaferContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == AppResources.ViewIds.incDrivingRecorder) {
			drivingRecorderContent.setVisibility(drivingRecorderContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == AppResources.ViewIds.incWqb) {
			wqbContent.setVisibility(wqbContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == AppResources.ViewIds.incFamilyTracker) {
			familyTrackerContent.setVisibility(familyTrackerContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == AppResources.ViewIds.incMyTrack) {
			myTrackContent.setVisibility(myTrackContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

}
