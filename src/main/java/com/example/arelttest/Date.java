/*
 * Serializable holder that carries the notification texts and the launching activity's package and
 * class name from AlertView.Alerm, through the alarm intent's extra, to AlarmBroadcastReceiver.
 */
package com.example.arelttest;

import java.io.Serializable;

public class Date implements Serializable{

    String Title;
    String Message;
    String tesg;
    String List;
    String Package;
    String Class;

    public void SetActivity(String _package,String _class)
    {
    	tesg = "Test";
    	Package = _package;
    	Class = _class;
    }
 
    
    public void SetMessage(String _title,String _list,String _message)
    {
    	Title = _title;
    	Message = _message;
    	List = _list;
    }

    public String getTitle()
    {
    	return Title;
    }
    public String getList()
    {
    	return List;
    }	
    public String getMessage()
    {
    	return Message;
    }
    public String ClassGet()
    {
    	return Class;
    }
    public String PackageGet()
    {
    	return Package;
    }
    
    /**
     * The fixed value lets an instance serialized into a pending alarm still deserialize after
     * compatible changes to the class.
     */
    private static final long serialVersionUID = 42L;

}
