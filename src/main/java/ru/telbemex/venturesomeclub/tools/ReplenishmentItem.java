/*
 * Models one account replenishment record, converting between server JSON and its fields in both
 * directions.
 */
package ru.telbemex.venturesomeclub.tools;

import android.util.Log;

import org.json.JSONObject;

public class ReplenishmentItem {
	public long id;
	public long amount;
	public String when;
	public String src_id;
	public String src_op_code;
	public String product_code;
	public String subject;

	/**
	 * id and amount are required, and null is returned if either is missing; the other fields
	 * default to an empty string through optString, so they are never null after parsing.
	 */
	public static final ReplenishmentItem fromJson(JSONObject json) {
		ReplenishmentItem o = null;
		try {
			o = new ReplenishmentItem();
			o.id = json.getLong("id");
			o.amount = json.getLong("amount");
			o.when = json.optString("when");
			o.src_id = json.optString("src_id");
			o.src_op_code = json.optString("src_op_code");
			o.product_code = json.optString("product_code");
			o.subject = json.optString("subject");
		} catch (Exception e) {
			Log.d("app", Log.getStackTraceString(e));
			o = null;
		}
		return o;
	}

	public final JSONObject toJson() {
		JSONObject json;
		try {
			// org.json removes a key whose put value is null, so unset string fields are simply
			// absent from the output.
			json = new JSONObject() //
					.put("id", id) //
					.put("amount", amount) //
					.put("when", when) //
					.put("src_id", src_id) //
					.put("src_op_code", src_op_code) //
					.put("product_code", product_code) //
					.put("subject", subject);
		} catch (Exception e) {
			json = new JSONObject();
		}
		return json;
	}

}
