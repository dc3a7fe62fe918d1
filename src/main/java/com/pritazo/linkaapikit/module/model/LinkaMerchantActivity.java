/*
 * Builds a record for each lock event, tagged with device, firmware, battery and position data,
 * and sends it to the merchant API; any record the server does not accept is persisted through
 * ActiveAndroid. saveLinkaMerchantActivity is the entry point: it reads the last known location,
 * writes it onto the Linka, saves the Linka and passes the coordinates to sendActivity.
 * sendActivity fills a new record from the Linka, derives its description and alarm flag from the
 * status, posts a change event and queues the request. removeAllActivitiesForLinka deletes the
 * stored records by the Linka's id.
 */
package com.pritazo.linkaapikit.module.model;

import android.location.Location;
import android.os.Build;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LinkaMerchantActivity extends Model implements Serializable {
	public static final String LINKA_ACTIVITY_ON_CHANGE = "LINKA_ACTIVITY_ON_CHANGE";
	public long linka_id = 0;
	public String linka_uuid = "";
	public String lock_serial_no = "";
	public String platform = "Android";
	public String os_version = "";
	public String fw_version = "";
	public String api_version = "";
	public int pac = 0;
	public long actuations = 0;
	public double temperature = -100;
	public int battery_percent = 0;
	public int linka_activity_status = 0;
	public String msg_desc = "";
	public String latitude = "";
	public String longitude = "";
	public boolean alarm = false;


	/**
	 * Each constant carries an int code. sendActivity stores that code, not the ordinal, in
	 * linka_activity_status and compares it when choosing the description.
	 */
	public enum ActivityStatus {
		isUnknown(0),
		isConnected(1),
		isDisconnected(2),
		isRenamed(3),
		isLocked(4),
		isUnlocked(5),
		isBatteryLow(6),
		isBatteryCriticallyLow(7),
		isTamperAlert(8),
		isSystem(9),
		isOutOfRange(10),
		isBackInRange(11),
		isStalled(12);

		private int code;

		ActivityStatus(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Statuses without a case below, such as isConnected or isRenamed, get an empty description
	 * and leave alarm false.
	 */
	static boolean sendActivity(final Linka linka, final ActivityStatus activityStat, final Double lat, final Double longitude) {
		LinkaMerchantActivity linkaActivity = new LinkaMerchantActivity();
		linkaActivity.linka_id = linka.getId();
		linkaActivity.lock_serial_no = linka.lock_mac_address;
		linkaActivity.linka_uuid = LinkaAPIServiceConfig.getSecureAndroidId();
		linkaActivity.os_version = Build.VERSION.RELEASE;
		linkaActivity.fw_version = linka.fw_version;
		linkaActivity.api_version = "1.4";
		linkaActivity.pac = linka.pac;
		linkaActivity.actuations = linka.actuations;
		linkaActivity.temperature = linka.temperature;
		linkaActivity.battery_percent = linka.batteryPercent;

		String desc = "";

		if (activityStat.getCode() == LinkaMerchantActivity.ActivityStatus.isLocked.getCode()) {
			desc = "Locked";
		} else if (activityStat.getCode() == LinkaMerchantActivity.ActivityStatus.isUnlocked.getCode()) {
			desc = "Unlocked";
		} else if (activityStat.getCode() == LinkaMerchantActivity.ActivityStatus.isBatteryLow.getCode()) {
			// With batteryPercent 15 this gives "Battery low at 15%". The percent is read from the
			// record, which was just copied from the Linka.
			desc = "Battery low at " + linkaActivity.battery_percent + "%";
		} else if (activityStat.getCode() == LinkaMerchantActivity.ActivityStatus.isBatteryCriticallyLow.getCode()) {
			desc = "Battery critically low at " + linkaActivity.battery_percent + "%";
		} else if (activityStat.getCode() == LinkaMerchantActivity.ActivityStatus.isTamperAlert.getCode()) {
			desc = "Tamper Alert";
		} else if (activityStat.getCode() == LinkaMerchantActivity.ActivityStatus.isBackInRange.getCode()) {
			desc = "Back in Range";
		} else if (activityStat.getCode() == LinkaMerchantActivity.ActivityStatus.isOutOfRange.getCode()) {
			desc = "Out of Range";
		} else if (activityStat.getCode() == LinkaMerchantActivity.ActivityStatus.isStalled.getCode()) {
			desc = "Stalled";
		} else {
			desc = "";
		}

		linkaActivity.msg_desc = desc;

		// A position of exactly 0,0 means no location is known
		if (lat == 0 && longitude == 0) {
			linkaActivity.latitude = "";
			linkaActivity.longitude = "";
		} else {
			linkaActivity.latitude = "" + lat;
			linkaActivity.longitude = "" + longitude;
		}
		linkaActivity.linka_activity_status = activityStat.getCode();

		// A tamper alert sets the alarm only when the Linka's siren setting is on. The two battery
		// statuses, the two range statuses and isStalled always set it.
		if (activityStat == ActivityStatus.isTamperAlert && linka.settings_tamper_siren) {
			linkaActivity.alarm = true;
		}

		if (activityStat == ActivityStatus.isBatteryLow) {
			linkaActivity.alarm = true;
		}

		if (activityStat == ActivityStatus.isBatteryCriticallyLow) {
			linkaActivity.alarm = true;
		}

		if (activityStat == ActivityStatus.isBackInRange) {
			linkaActivity.alarm = true;
		}

		if (activityStat == ActivityStatus.isOutOfRange) {
			linkaActivity.alarm = true;
		}

		if (activityStat == ActivityStatus.isStalled) {
			linkaActivity.alarm = true;
		}

		// Posted before the request is made, so subscribers hear of the change whatever the server
		// later answers.
		EventBus.getDefault().post(LINKA_ACTIVITY_ON_CHANGE);

		// The request runs asynchronously; an activity that the server does not take, or that
		// fails to reach it (merchant_activities then answers with a null response), is stored
		// locally instead of being dropped.
		LinkaMerchantAPIServiceImpl.merchant_activities(linkaActivity, new Callback<LinkaMerchantlockAPIServiceResponse>() {
			@Override
			public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
				// The record is saved only when check returns false for this response.
				if (!LinkaMerchantAPIServiceImpl.check(response, false, null))
					linkaActivity.save();
			}

			@Override
			public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
			}
		});

		// Returns true as soon as the request is queued; the activity is then sent or kept.
		return true;
	}

	public static boolean removeAllActivitiesForLinka(Linka _linka) {
		// Matches rows by the Linka's database id, the same value sendActivity copies into
		// linka_id, so every stored record of that Linka is removed. It returns true without
		// checking how many rows were deleted.
		new Delete().from(LinkaMerchantActivity.class).where("linka_id = ?", _linka.getId()).execute();
		return true;
	}

	public static boolean saveLinkaMerchantActivity(Linka linka,
													final ActivityStatus activityStat) {
		// With no known location both coordinates stay 0. That clears the Linka's stored position
		// and makes sendActivity send empty coordinates too.
		Location location = LinkaAPIServiceConfig.getLastKnownLocation();
		double lat = 0;
		double longitude = 0;

		if (null != location) {
			lat = location.getLatitude();
			longitude = location.getLongitude();
		}

		if (lat == 0 && longitude == 0) {
			linka.latitude = "";
			linka.longitude = "";
		} else {
			linka.latitude = "" + lat;
			linka.longitude = "" + longitude;
		}
		// The Linka is saved with its new position before sendActivity runs, whatever then happens
		// to the request.
		linka.save();

		return sendActivity(linka, activityStat, lat, longitude);
	}

}
