/*
 * Builds a navigation label for one device from its type and the live Location and VesdaZone
 * values. It subscribes to those two keys. onSubscribed resolves the device type from the serial
 * and pushes a first label. onData pushes a new label only when a value actually changes.
 */
package com.ralretix.ivesda.common;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;

public class DeviceNavLabelBuilder implements XDataSubscriber, XDataConsumer
{
    protected static final String KEY_LOCATION_STR = "Location";
    protected static final String KEY_VESDA_ZONE = "VesdaNet.VesdaZone";
    protected String m_Location    = "";
    protected String m_VesdaZone   = "";
    protected String m_DeviceType  = "";
    protected String m_DevSerial;
    protected DeviceNavBuilderListener m_Listener;
    
    
    public interface DeviceNavBuilderListener
    {
        public void onDeviceStringChanged(String newLabel);
    }
    
    @Override
    public String[] getKeys()
    {
        return new String[]{ KEY_LOCATION_STR, KEY_VESDA_ZONE };
    }

    @Override
    public XDataConsumer getConsumer()
    {
        return this;
    }
    
    @Override
    public void onSubscribed(XDataSource dataSource)
    {
        m_DeviceType = dataSource.getXLib().getLabel(m_DevSerial);
        // The listener is called straight away, so it must be non-null from construction.
        m_Listener.onDeviceStringChanged(makeLocationLabel());
    }
    
    public DeviceNavLabelBuilder(String DeviceSerial, DeviceNavBuilderListener listener)
    {
        m_DevSerial = DeviceSerial;
        m_Listener = listener;
    }
    
    @Override
    public void onData(XDataSource source, String key, String value)
    {
        boolean Changed = false;
        
        // Keys are matched by suffix, so a prefixed key ending in Location or VesdaNet.VesdaZone
        // updates the field; other keys are ignored.
        if(key.endsWith(KEY_LOCATION_STR))
        {
            if(!m_Location.contentEquals(value))
            {
                m_Location = value;
                Changed = true;
            }
        }
        else if(key.endsWith(KEY_VESDA_ZONE))
        {
            if(!m_VesdaZone.contentEquals(value))
            {
                m_VesdaZone = value;
                Changed = true;   
            }
        }
        
        if(Changed)
        {
            m_Listener.onDeviceStringChanged(makeLocationLabel());
        }
    }
    
    /**
     * With type "Detector", zone "3" and location "Lab", the result is "Detector  [3]  Lab"; an
     * empty zone drops the bracketed part.
     */
    protected String makeLocationLabel()
    {
        String label = m_DeviceType;
        
        if((m_VesdaZone != null) && (!m_VesdaZone.isEmpty()))
        {
            label += "  [" + m_VesdaZone + "]  ";
        }
        
        if(m_Location != null)
        {
            label += m_Location;
        }
        
        return label;
    }
}
