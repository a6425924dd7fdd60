/*
 * Holds one pharmacy's listing as public strings plus four flags, matching the attributes of a
 * pharms.xml entry; it is Serializable so it can travel as an intent extra.
 */
package net.belvotia.auburn_rx;

import java.io.Serializable;

public class pharmacy implements Serializable{

	private static final long serialVersionUID = -4221303477261636421L;
	/**
	 * The coordinates stay text, just as they are read from the XML.
	 */
	public String name, address, city, state, zip, phone, latitude, longitude, nabp;
	public Boolean isDefault, pickup, deliver, mail;
	
	public pharmacy(String pNabp, String pName, String pAddress, String pCity, String pState, String pZip,
			String pPhone, String pLatitude, String pLongitude){
		nabp = pNabp;
		name = pName;
		address = pAddress;
		city = pCity;
		state = pState;
		zip = pZip;
		phone = pPhone;
		latitude = pLatitude;
		longitude = pLongitude;
		// Each flag starts false until a setter applies the parsed value.
		isDefault = false;
		pickup = false;
		deliver = false;
		mail = false;
	}
	
	public void setIsDefault(Boolean pIsDefault){
		isDefault = pIsDefault;
	}
	
	public void setPickup(Boolean pPickup){
		pickup = pPickup;
	}
	
	public void setDeliver(Boolean pDeliver){
		deliver = pDeliver;
	}
	
	public void setMail(Boolean pMail){
		mail = pMail;
	}	
}
