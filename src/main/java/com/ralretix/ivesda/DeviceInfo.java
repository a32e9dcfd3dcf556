package com.ralretix.ivesda;

/**
 * This class is used to hold device details of Ives device. It holds the current and previous count of
 * alert event notifications. It contains alreasyViewed boolean variable to check whether already user
 * viewed or not.
 *
 */
public class DeviceInfo {
    /**
     * DeviceDetailsActivity matches entries by serial, ignoring case.
     */
    private String zoneName;
    private String serial;
    private int previousCount;
    /**
     * Backs the current count accessors; DeviceDetailsActivity resets it to 0 when leaving a
     * device.
     */
    private int currentCount;
    private boolean isAlreadyViewed;

    public void setZoneName(String value){
        zoneName= value;
    }

    public String getZoneName(){
        return zoneName;
    }

    public boolean getAlreadyViwedSign(){
        return isAlreadyViewed;
    }

    public void setAlreadyViewedSign(boolean value){
        isAlreadyViewed=value;
    }

    public void setPreviousCount(int value){
        previousCount =value;
    }

    public int getPreviousCount(){
        return previousCount;
    }

    public void setCurrentCount(int value){
        currentCount =value;
    }

    public int getCurrentCount(){
        return currentCount;
    }

    public void setSerialNo(String value){
        serial =value;
    }

    public String getSerialNo(){
        return serial;
    }
}
