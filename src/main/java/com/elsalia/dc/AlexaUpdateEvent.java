/*
 * Holds a mutable pair of strings, a report type and an output speech text, which are set through
 * the constructor or the setters.
 */
package com.elsalia.dc;

public class AlexaUpdateEvent 
{
	String alexa_report_type;
	String output_speech;
	
	public AlexaUpdateEvent(String Type, String strSpeech)
	{
		this.alexa_report_type = Type;
		this.output_speech = strSpeech;
	}
	public void setType(String strType) {
		this.alexa_report_type = strType;
    }

    public String getType() {
       return this.alexa_report_type;
    }
    public void setSpeech(String strSpeech) {
		this.output_speech = strSpeech;
    }

    public String getSpeech()
    {
       return this.output_speech;
    }


}
