/*
 * Lazily created shared store that collects measurement data in lists keyed by a string. put
 * appends, clear drops a key, and isReceiveDone reports whether the first item held under a key
 * needs no further data.
 */
package com.calrovia.android.ble.core.serializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HoldingMeasureData {
    public Map<String, Integer> use;
    private static HoldingMeasureData holdingMeasureData;

    public static HoldingMeasureData getHoldingMeasureData() {
        // Created on the first call; later calls return the same instance.
        if (holdingMeasureData == null) holdingMeasureData = new HoldingMeasureData();
        return holdingMeasureData;
    }

    private HoldingMeasureData() {
    }

    public Map<String, List<AbstractMeasureData>> getHoldsMeasureData() {
        return holdsMeasureData;
    }

    public Map<String, List<AbstractMeasureData>> holdsMeasureData = new ConcurrentHashMap<>();

    public void put(String key, AbstractMeasureData data) {
        // The first put under a key creates its list.
        if (!holdsMeasureData.containsKey(key))
            holdsMeasureData.put(key, new ArrayList<AbstractMeasureData>());
        holdsMeasureData.get(key).add(data);
    }

    public void clear(String key) {
        if (!holdsMeasureData.containsKey(key)) return;
        holdsMeasureData.remove(key);
    }

    public boolean isReceiveDone(String key) {
        if (!holdsMeasureData.containsKey(key)) return false;
        List<AbstractMeasureData> dataList = holdsMeasureData.get(key);
        // An absent key or an empty list counts as not done.
        if(dataList ==null || dataList.isEmpty() ) return  false;
        // Only the first item's waitReside decides; later items are not consulted.
        return !dataList.get(0).waitReside();
    }
    
    public int getSize(String address){
       // The key must be present: for an absent key, get returns null and this throws
       // NullPointerException.
       return holdsMeasureData.get(address).size();
    }
    
    public  void clearAll(){
        holdsMeasureData.clear();
    }


}
