/*
 * Holds one saved connection record parsed from a comma-separated string, and formats its fields
 * for display. The constructor splits the string into label, type, address, creation time,
 * last-connection time and password flag. getTime and getDate turn the stored Unix seconds into
 * text, and getIpAddress and getPort split the address at its colon. The class is Serializable
 * with a fixed serialVersionUID.
 */
package com.ralretix.ivesda.common;

import android.text.TextUtils;
import android.text.format.Time;

import com.ralretix.ivesda.util.Logger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EarlierConnectionData implements Serializable
{
	private static final long serialVersionUID = 2804535628945401408L;
	private String label ;
	private String address ;
	private String createTime;
	private String lastConTime;
	private String conType;
	boolean passwordStored;
	
	@SuppressWarnings("unused")
	private EarlierConnectionData()
	{
	
	}
	
	public EarlierConnectionData(String con)
	{
		this();
		try
		{
		// Fields are filled in order, so a string with fewer than six parts keeps the values
		// before the gap, leaves the rest null or false, and only logs the exception. A null
		// string throws a NullPointerException, which is not caught.
		String[] con_ = con.split(",");
		
		String Label = con_[0];
		setLabel(Label);
		
		String Type = con_[1];
		setConType(Type);
		
		String Address = con_[2];
		setIPAddress(Address);
		
		String Date_Creation = con_[3];
		setCreateTime(Date_Creation);
		
		String Date_Last_Connect = con_[4];
		setLastConTime(Date_Last_Connect);
		
		// Only the exact text "0" means no stored password; "1", "" or anything else counts as
		// stored.
		boolean Passwd = (con_[5].contentEquals("0")) ? false : true;
		setPasswordStored(Passwd);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			Logger.e(EarlierConnectionData.class.getSimpleName(), e.getMessage());
		}
		
	}

    public String getLabel() {
        return label;
    }

    public void setLabel(String mName) {
        this.label = mName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String mDate) {
        this.createTime = mDate;
    }

    public String getLastConTime() {
		return lastConTime;
	}

	public void setLastConTime(String lastConTime) {
		this.lastConTime = lastConTime;
	}

	public String getTime()
    {
    	String tLastConnect;
        try
        {
        	// Times are Unix seconds. A last-connection time of 0 falls back to the creation time,
        	// and the value is then scaled to milliseconds and formatted as 24-hour HH:MM.
        	// Unparsable or null times give "".
        	long UnixTime = Long.parseLong(lastConTime);
        	
        	if(UnixTime == 0)
        		UnixTime = Long.parseLong(createTime);
        	
        	Time time = new Time();
        	time.set(UnixTime * 1000);
        	String format = "%H:%M";
        	tLastConnect = time.format(format);
        }
        catch(Exception e)
        {
        	tLastConnect = "";
        }
    	return tLastConnect;
    }
    
    public String getDate()
    {
    	String tDateCreation; 
        try
        {
        	long UnixTime = Long.parseLong(lastConTime);
        	
        	if(UnixTime == 0)
        		UnixTime = Long.parseLong(createTime);
        	
        	// Uses the same fallback as getTime, formatted as day/month/year in the default time
        	// zone.
        	SimpleDateFormat Format = new SimpleDateFormat("dd/MM/yyyy");
        	Calendar calendar = Calendar.getInstance();
			UnixTime *= 1000;
			calendar.setTimeInMillis(UnixTime);
			tDateCreation = Format.format(calendar.getTime());
        }
        catch(Exception e)
        {
        	tDateCreation = "";
        }
    	return tDateCreation;
    }

	public String getFullIpAddress() {
		return address;
	}

	public void setIPAddress(String mIP) {
		this.address = mIP;
	}

    public String getConType() {
        return conType;
    }

    public void setConType(String conType) {
        this.conType = conType;
    }

    public String getPort()
	{
	    String port = "";
	    
	    if(!TextUtils.isEmpty(address))
	    {
    		// For "host:1234" the port is "1234"; with no colon it is "".
    		String[] tIpAddress = address.split("[:]");
    		port = "";
    		if(tIpAddress.length >= 2) 
    			port = tIpAddress[1];
		}
		return port;
	}
	
	public String getIpAddress()
	{
	    String ip;
	    
	    if(TextUtils.isEmpty(address))
	    {
	        ip = "";
	    }
	    else
	    {
    		String[] tIpAddress = address.split("[:]");
    		ip = tIpAddress[0];
	    }
		return ip;
	}

    public boolean isPasswordStored()
    {
        return passwordStored;
    }

    public void setPasswordStored(boolean passwordStored)
    {
        this.passwordStored = passwordStored;
    }

}
