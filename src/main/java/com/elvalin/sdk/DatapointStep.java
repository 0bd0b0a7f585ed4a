/*
 * Walks through a list of datapoint ids, showing one child screen per id and storing each answer
 * as a user preference before moving on. setup reads the ids and the per-id creatives from args.
 * nextDatapoint picks a screen from the id or from the creative's response type, and onResult
 * saves the returned value and advances. When the list runs out, args is delivered; a null result
 * from any child ends the whole walk with null.
 */
package com.elvalin.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatapointStep extends Screen {
    private List<String> datapointIds;
    private JSONObject creatives;
    /**
     * This is the position in datapointIds of the datapoint being shown. It starts at -1 so that
     * the first nextDatapoint call moves it to 0.
     */
    private int index;

    @Override
    public void setup() {
        JSONObject offer = (JSONObject) args.get("offer");
        datapointIds = (List<String>) args.get("datapoints");
        creatives = offer.optJSONObject("datapoints_creatives");
        index = -1;
        nextDatapoint();
    }
    
    private void nextDatapoint() {
        index++;
        // A null list or an index past the end finishes the walk, so an empty list delivers args
        // straight from setup.
        if(datapointIds == null || index >= datapointIds.size()) {
            activity.deliverResult(args);
            return;
        }
        String datapointId = datapointIds.get(index);
        Map<String, Object> params = new HashMap<String, Object>();
        JSONObject creative = (creatives != null ? creatives.optJSONObject(datapointId) : null);
        params.put("datapointId", datapointId);
        String responseType = null;
        if(creative != null) {
            params.put("creative", creative);
            responseType = creative.optString("response_type");
        }
        // These fixed ids override any response_type from the creative. Contact fields always get
        // text input, and carrier fields get "hidden", which matches no branch below and is
        // skipped. birth_date gets the date screen.
        if("email".equals(datapointId)
        		|| "first_name".equals(datapointId)
        		|| "last_name".equals(datapointId)
        		|| "zipcode".equals(datapointId) 
        		|| "address".equals(datapointId)
        		|| "phone".equals(datapointId)) {
            responseType = "str";
        } else if(datapointId.equals("carrier_code") 
        		|| datapointId.equals("carrier_name")) {
            responseType = "hidden";
        } else if("birth_date".equals(datapointId)) {
            responseType = "datetime";
        }
        if("str".equals(responseType)) {
            activity.showScreen(TextInputScreen.class, params);
        } else if("datetime".equals(responseType)) {
            activity.showScreen(DateStep.class, params);
        } else if("sch".equals(responseType) || "rad".equals(responseType)) {
            // single choice
            JSONArray choices = creative.optJSONArray("choices");
            // Lists of at most three choices use the button dialog in ChoiceStep only if every
            // label, element 1 of each choice array, has at most 15 characters. For example,
            // "Yes", "No" and "Not sure" give buttons, while a single 20-character label sends the
            // whole list to ChoiceScreen.
            if(choices.length() <= 3) {
                // check length of labels, if fairly short, use a button grid, if long, use a list
                boolean shortLabels = true;
                for(int i = 0; i < choices.length(); i++) {
                    String label = choices.optJSONArray(i).optString(1);
                    if(label.length() > 15) {
                        shortLabels = false;
                        break;
                    }
                }
                if(shortLabels) {
                    activity.showScreen(ChoiceStep.class, params);
                } else {
                    activity.showScreen(ChoiceScreen.class, params);
                }
            } else {
                activity.showScreen(ChoiceScreen.class, params);
            }
        } else if("mch".equals(responseType)) {
            activity.showScreen(MultiChoiceStep.class, params);
        } else {
            // Any other type is skipped by recursing, which moves the index on again.
            nextDatapoint();
        }
    }
    
    @Override
    public void onResult(Class<? extends Screen> source, Map<String, Object> result) {
        if(result == null) {
            activity.deliverResult(null);
            return;
        }
        Object value = result.get("value");
        if(value != null) {
            if(value instanceof String) {
                MagnoliaSDK.setUserPreference((String) result.get("datapointId"), (String) value);
            } else if(value instanceof String[]) {
                JSONArray json = new JSONArray();
                String choiceValues[] = (String[]) value;
                for(String tmp : choiceValues) {
                    json.put(tmp);
                }
                MagnoliaSDK.setUserPreference((String) result.get("datapointId"), json.toString());
            }
        }
        nextDatapoint();
    }
}
