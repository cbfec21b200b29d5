/*
 * Builds the XML request bodies for a set of telephony service settings, with one public method
 * per document type. Each method returns the finished document as a String, or null if the
 * serializer raises an IOException. Every method creates its own StringWriter and XmlSerializer,
 * so calls share no state beyond the logging tag. The usual order is startDocument to open the
 * root with the default and xsi namespaces, then writeElement calls and hand-written tags for the
 * body, then endDocument to close the root, flush and finish. Empty values are handled field by
 * field: some elements are left out, and others are sent as nil elements.
 */
package com.belrito.android.xsilibrary.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.FeatureCodes;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.core.CallAppearanceState;
import com.belrito.android.xsilibrary.core.CallForwarding;
import com.belrito.android.xsilibrary.core.Attribute;
import com.belrito.android.xsilibrary.core.ContactGroup;
import com.belrito.android.xsilibrary.core.Contact;
import com.belrito.android.xsilibrary.core.DirectoryListing;
import com.belrito.android.xsilibrary.core.FormField;
import com.belrito.android.xsilibrary.core.ListingEntry;
import com.belrito.android.xsilibrary.core.UserProfile;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Has no state apart from the logging tag, so one instance can serve many calls; each method
 * builds its document on fresh local objects.
 */
public final class ServiceXmlBuilder
{
	/**
	 * Logger tag used when building fails; it evaluates to the simple class name,
	 * ServiceXmlBuilder.
	 */
	private final String tag = this.getClass().getSimpleName();
	
	/**
	 * Produces a BroadWorksMobilityMobileIdentity document whose only child is the
	 * useMobilityCallingLineID flag, written as true or false.
	 */
	public final String buildMobilityCallingLineId(boolean callingLineId)
	{
	    final StringWriter writer = new StringWriter();
	    final XmlSerializer parser = Xml.newSerializer();
	    // Stays null unless the whole document is written, so null is what the caller gets back on
	    // failure.
	    String xml = null;
	    
	    try 
	    {
	        // The root must be opened before any child tag, and endDocument must run before
	        // toString, because the serializer buffers output until it is flushed.
	        ServiceXmlBuilder.startDocument(writer, "BroadWorksMobilityMobileIdentity", parser);
	        parser.startTag(null, "useMobilityCallingLineID");
	        parser.text(callingLineId ? "true" : "false");
	        parser.endTag(null, "useMobilityCallingLineID");
	        ServiceXmlBuilder.endDocument(writer, "BroadWorksMobilityMobileIdentity", parser);
	        // Read only after endDocument has flushed, so the string holds the complete document.
	        xml = writer.toString();
	    } 
	    catch (RuntimeException re) 
	    { 
	        // Runtime exceptions, such as IllegalStateException from a bad tag order, are rethrown
	        // unchanged, so the catch below only handles checked ones like IOException.
	        throw re;
	    }
	    catch (Exception e) 
	    {
	        // On a checked failure only a log line is written and null is returned, so callers
	        // must check for null.
	        Logger2.error(this.tag, "error occurred while creating xml file");
	    }
	    
	    return xml;
	}
	
	/**
	 * Uses the same root as buildMobilityCallingLineId but carries only enableAlerting, so the two
	 * flags are sent as separate documents.
	 */
	public final String buildEnableAlerting(boolean enableAlerting)
	{
	    final StringWriter writer = new StringWriter();
	    final XmlSerializer parser = Xml.newSerializer();
	    String xml = null;
	    
	    try 
	    {
	        ServiceXmlBuilder.startDocument(writer, "BroadWorksMobilityMobileIdentity", parser);	        
	        parser.startTag(null, "enableAlerting");
	        parser.text(enableAlerting ? "true" : "false");
	        parser.endTag(null, "enableAlerting");	        
	        ServiceXmlBuilder.endDocument(writer, "BroadWorksMobilityMobileIdentity", parser);
	        xml = writer.toString();
	    } 
	    catch (RuntimeException re) 
        { 
	        throw re;
        }
	    catch (Exception e) 
	    {
	        Logger2.error(this.tag, "error occurred while creating xml file");
	    }
	    
	    return xml;
	}
	
	/**
	 * forwarding is a numeric feature code: FeatureCodes.nameForCode turns it into the root
	 * element name, and the same code decides which children appear. data may be null, and then
	 * active is always false and neither numberOfRings nor ringSplash is written. Example: code
	 * 201 with data active, number 100 and ringSplash false gives active true,
	 * forwardToPhoneNumber 100 and ringSplash false inside the named root.
	 */
	public final String buildCallForwarding(int forwarding, CallForwarding data)
	{
	    final StringWriter writer = new StringWriter();
	    // Looked up once so that startDocument and endDocument get the same name, which the
	    // serializer needs in order to match the closing tag.
	    final String forwardingName = FeatureCodes.nameForCode(forwarding);
	    final XmlSerializer parser = Xml.newSerializer();
	    String xml = null;
	    
	    try 
	    {
	        ServiceXmlBuilder.startDocument(writer, forwardingName, parser);
	        
	        parser.startTag(null, "active");
	        // For codes 200, 201 and 206 the active flag is taken from data even without a number.
	        // For any other code it is used only when a non-empty number is set. Example: code 202
	        // with isActive true and a null number sends active false.
	        if(forwarding == 201 || forwarding == 200 || forwarding == 206 || (data != null && data.getNumber() != null && data.getNumber().length() > 0))
	        {
	            parser.text(String.valueOf(data != null && data.isActive()));
	        }
	        else
	        {
	            parser.text(Boolean.toString(false));
	        }
	        
	        parser.endTag(null, "active");
            
            // forwardToPhoneNumber is written only for codes 201 to 204. A null or empty number
            // becomes an empty element with xsi:nil set to true.
            if(forwarding == 201 || forwarding == 202 || forwarding == 203 || forwarding == 204)
            {
               parser.startTag(null, "forwardToPhoneNumber");
               
               if(data != null && data.getNumber() != null && data.getNumber().length() > 0)
               {
                   parser.text(data.getNumber());
               }
               else
               {
                   // The attribute must be set straight after startTag and before any text, or
                   // XmlSerializer throws IllegalStateException. The literal xsi prefix resolves
                   // because startDocument declared it on the root.
                   parser.attribute(null, "xsi:nil", "true");
               }
               parser.endTag(null, "forwardToPhoneNumber");
            }
            
            //ONLY ADD IF CALLING REMOTE OFFICE
            if(forwarding == 205)
            {
               // Follows the same pattern as forwardToPhoneNumber, but under a different element
               // name and only for code 205.
               parser.startTag(null, "remoteOfficeNumber");
               
               if(data != null && data.getNumber() != null && data.getNumber().length() > 0)
               {
                   parser.text(data.getNumber());
               }
               else
               {
                   parser.attribute(null, "xsi:nil", "true");
               }
               parser.endTag(null, "remoteOfficeNumber");
            }
	        
            // numberOfRings is written only for code 202 with data present; the int count is
            // turned into text, so 3 becomes "3".
            if(forwarding == 202 && data != null)
            {
                ServiceXmlBuilder.writeElement(parser, "numberOfRings", String.valueOf(data.getNumberOfRings()));
            }
            
            // ringSplash is written only for codes 200 and 201 and only when data is present,
            // after the number elements.
            if((forwarding == 201 || forwarding == 200) && data != null)
            {
                ServiceXmlBuilder.writeElement(parser, "ringSplash", String.valueOf(data.isRingSplash()));
            }
            
            ServiceXmlBuilder.endDocument(writer, forwardingName, parser);
	        xml = writer.toString();
	    } 
	    catch (RuntimeException re) 
	    { 
	        throw re;
	    }
	    catch (Exception e) 
	    {
	        Logger2.error(this.tag, "error occurred while creating xml file");
	    }
	    
	    return xml;
	}
	
	/**
	 * Writes the single alertAllLocationsForClickToDialCalls flag. data is dereferenced without a
	 * check, so null input ends in a NullPointerException that the RuntimeException catch
	 * rethrows.
	 */
	public final String buildAnywhere(CallAppearanceState data)
	{
	    final StringWriter writer = new StringWriter();
	    final XmlSerializer parser = Xml.newSerializer();
	    String xml = null;
	    
	    try 
	    {
	        ServiceXmlBuilder.startDocument(writer, "BroadWorksAnywhere", parser);
	        ServiceXmlBuilder.writeElement(parser, "alertAllLocationsForClickToDialCalls", String.valueOf(data.isAlertAllLocationsForClickToDialCalls()));
	        ServiceXmlBuilder.endDocument(writer, "BroadWorksAnywhere", parser);
	        xml = writer.toString();
	    } 
	    catch (RuntimeException re) 
	    { 
	        throw re;
	    }
	    catch (Exception e) 
	    {
	        Logger2.error(this.tag, "error occurred while creating xml file");
	    }
	    
	    return xml;
	}

	/**
	 * Describes one anywhere location. phoneNumber is left out when it is null or empty. blank
	 * decides what an empty description becomes: true leaves the element out, and false sends a
	 * nil description. Example: an empty description with blank false gives a description element
	 * carrying only xsi:nil true.
	 */
	public final String buildAnywhereLocation(CallAppearance data, boolean blank)
	{
	     final StringWriter writer = new StringWriter();
	     final XmlSerializer parser = Xml.newSerializer();
	     String xml = null;
	     
	     try 
	     {
	         ServiceXmlBuilder.startDocument(writer, "BroadWorksAnywhereLocation", parser);
	         
	         if(!TextUtils.isEmpty(data.getPhoneNumber()))
	         {
	             ServiceXmlBuilder.writeElement(parser, "phoneNumber", String.valueOf(data.getPhoneNumber()));
	         }            
	         
	         if(!TextUtils.isEmpty(data.getDescription()))
	         {
	             ServiceXmlBuilder.writeElement(parser, "description", String.valueOf(data.getDescription()));
	         }
	         else if(!blank)
	         {
	             parser.startTag(null, "description");
	             parser.attribute(null, "xsi:nil", "true");
	             parser.endTag(null, "description");
	         }
	         
	         // active carries the isPrimary value. The four flags are written every time, in this
	         // order, after the optional phoneNumber and description.
	         ServiceXmlBuilder.writeElement(parser, "active", String.valueOf(data.isPrimary()));
	         ServiceXmlBuilder.writeElement(parser, "broadworksCallControl", String.valueOf(data.isBroadworksCallControl()));
             ServiceXmlBuilder.writeElement(parser, "useDiversionInhibitor", String.valueOf(data.isUseDiversionInhibitor()));
             ServiceXmlBuilder.writeElement(parser, "answerConfirmationRequired", String.valueOf(data.isAnswerConfirmationRequired()));
	         
	         ServiceXmlBuilder.endDocument(writer, "BroadWorksAnywhereLocation", parser);
	         xml = writer.toString();
	     } 
         catch (RuntimeException re) 
         { 
             throw re;
         }
	     catch (Exception e) 
	     {
	         Logger2.error(this.tag, "error occurred while creating xml file");
	     }
	     
	     return xml;
	 }

	/**
	 * Writes the simultaneous ring settings: active, the incomingCalls choice as one of two fixed
	 * phrases picked by isDoNotRingIfOnCall, and then the location list.
	 */
	public final String buildSimultaneousRing(DirectoryListing data)
	{
	    final StringWriter writer = new StringWriter();
	    final XmlSerializer parser = Xml.newSerializer();
	    String xml = null;
	    
	    try 
	    {
	        ServiceXmlBuilder.startDocument(writer, "SimultaneousRingPersonal", parser);
	        ServiceXmlBuilder.writeElement(parser, "active", String.valueOf(data.isActive()));
	        ServiceXmlBuilder.writeElement(parser, "incomingCalls", data.isDoNotRingIfOnCall() ? "Do not Ring if on a Call" : "Ring for all Incoming Calls");
	        
	        // A non-empty list gives one simRingLocation per entry, in list order, each holding
	        // address and answerConfirmationRequired. A null or empty list goes to the else
	        // branch.
	        if(data.getLocations() != null && data.getLocations().size() != 0)
	        {
	            parser.startTag(null, "simRingLocations");
	            
	            for(int x=0; x<data.getLocations().size(); x++)
	            {
	                // Each entry is cast to ListingEntry; any other element type throws
	                // ClassCastException, which is rethrown to the caller.
	                ListingEntry location = (ListingEntry)(data.getLocations().get(x));
	                
	                parser.startTag(null, "simRingLocation");
	                ServiceXmlBuilder.writeElement(parser, "address", location.getAddress());
	                ServiceXmlBuilder.writeElement(parser, "answerConfirmationRequired", String.valueOf(location.isAnswerConfirmationRequired()));
	                parser.endTag(null, "simRingLocation");
	            }
	            
	            parser.endTag(null, "simRingLocations");
	        }
	        else
	        {
	            // With no locations, one empty element is written whose tag string itself carries
	            // the nil marker and a namespace declaration. endTag must receive the identical
	            // string, because the serializer checks the closing name against the open one.
	            parser.startTag(null, "simRingLocations xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
	            parser.endTag(null, "simRingLocations xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
	        }
	        
	        ServiceXmlBuilder.endDocument(writer, "SimultaneousRingPersonal", parser);
	        xml = writer.toString();
	    } 
	    catch (RuntimeException re) 
	    { 
	        throw re;
	    }
	    catch (Exception e) 
	    {
	        Logger2.error(this.tag, "error occurred while creating xml file");
	    }
	    
	    return xml;
	}
	
	public final String buildCallWaiting(boolean enabled)
	{
	    final StringWriter writer = new StringWriter();
        final XmlSerializer parser = Xml.newSerializer();
        String xml = null;
        
        try 
        {
            ServiceXmlBuilder.startDocument(writer, "CallWaiting", parser);
            ServiceXmlBuilder.writeElement(parser, "active", String.valueOf(enabled));
            ServiceXmlBuilder.endDocument(writer, "CallWaiting", parser);
            xml = writer.toString();
        } 
        catch (RuntimeException re) 
        { 
            throw re;
        }
        catch (Exception e) 
        {
            Logger2.error(this.tag, "error occurred while creating xml file");
        }
        
        return xml;
	}
	
	/**
	 * Builds the mobility settings. A missing or empty profile id forces active false and a nil
	 * mobilePhoneNumber, whatever isEnabled says. Otherwise active follows isEnabled, phonesToRing
	 * comes from the name when it is non-empty, and mobilePhoneNumber comes from the id only when
	 * parseNumber is false.
	 */
	public final String buildMobility(UserProfile profile, boolean parseNumber)
	{
	    //<?xml version="1.0" encoding="UTF-8"?>
	    //<BroadWorksMobility xmlns="http://schema.belrito.com/xsi"
	    //xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
	    //    <active>true</active>
	    //    <alertClickToDialCalls>false</alertClickToDialCalls>
	    //    <alertGroupPagingCalls>false</alertGroupPagingCalls>
	    //    <enableDiversionInhibitor>true</enableDiversionInhibitor>
	    //    <requireAnswerConfirmation>true</requireAnswerConfirmation>
	    //    <broadworksCallControl>false</broadworksCallControl>
	    //</BroadWorksMobility>
	    
	    final StringWriter writer = new StringWriter();
	    final XmlSerializer parser = Xml.newSerializer();
	    String xml = null;
	    
	    try 
	    {
	        ServiceXmlBuilder.startDocument(writer, "BroadWorksMobility", parser);
	        
	        // A null or empty id decides the branch. Example: id "" with isEnabled true still
	        // sends active false.
	        if(profile.getId() == null || profile.getId().length() == 0)
	        {
	           ServiceXmlBuilder.writeElement(parser, "active", "false");
	           
	           // Uses the same tag-string form as the empty location list, so the matching endTag
	           // below repeats it exactly.
	           parser.startTag(null, "mobilePhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
	           parser.endTag(null, "mobilePhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
	        }
	        else
	        {
	            ServiceXmlBuilder.writeElement(parser, "active", String.valueOf(profile.isEnabled()));
	            
	            if(profile.getName() != null && profile.getName().length() > 0)
	            {
	                ServiceXmlBuilder.writeElement(parser, "phonesToRing", String.valueOf(profile.getName()));
	            }
	            
                // When parseNumber is true, no mobilePhoneNumber element is sent at all, even
                // though the id is set.
                if(!parseNumber)
                {
                    ServiceXmlBuilder.writeElement(parser, "mobilePhoneNumber", String.valueOf(profile.getId()));
                }
	        }
	        
	        // These five flags are written in every case. In order, they are read from the
	        // profile's locked, hidden, video, sharing and voiceMail getters.
	        ServiceXmlBuilder.writeElement(parser, "alertClickToDialCalls", String.valueOf(profile.isLocked()));
            ServiceXmlBuilder.writeElement(parser, "alertGroupPagingCalls", String.valueOf(profile.isHidden()));
            ServiceXmlBuilder.writeElement(parser, "enableDiversionInhibitor", String.valueOf(profile.isVideo()));
            ServiceXmlBuilder.writeElement(parser, "requireAnswerConfirmation", String.valueOf(profile.isSharing()));
            ServiceXmlBuilder.writeElement(parser, "broadworksCallControl", String.valueOf(profile.isVoiceMail()));
	        
	        ServiceXmlBuilder.endDocument(writer, "BroadWorksMobility", parser);
	        xml = writer.toString();
	    } 
	    catch (RuntimeException re) 
        { 
	        throw re;
        }
	    catch (Exception e) 
	    {
	        Logger2.error(this.tag, "error occurred while creating xml file");
	    }
	    
	    return xml;
	        
	}
	
	/**
	 * Builds the mobile identity document: six flags, then the alerting policy block, then the
	 * call anchoring policy block.
	 */
	public final String buildMobilityIdentity(UserProfile profile)
	{
	    //<?xml version="1.0" encoding="UTF-8"?>
	    //<BroadWorksMobilityMobileIdentity xmlns="http://schema.belrito.com/xsi">
	    //   <enableAlerting>true</enableAlerting>
	    //    <alertClickToDialCalls>true</alertClickToDialCalls>
	    //    <alertGroupPagingCalls>true</alertGroupPagingCalls>
	    //    <useDiversionInhibitor>true</useDiversionInhibitor>
	    //    <answerConfirmationRequired>true</answerConfirmationRequired>
	    //    <broadworksCallControl>false</broadworksCallControl>
	    //
	    //    <mobileAlertingPolicy>
	    //      <devicesToRing>Mobile</devicesToRing>
	    //      <mobileNumbersAlertList>
	    //      </mobileNumbersAlertList>
	    //    </mobileAlertingPolicy>
	    //
	    //    <mobileCallAnchoringPolicy>
	    //      <enableCallAnchoring>true</enableCallAnchoring>
	    //    </mobileCallAnchoringPolicy>
	    //</BroadWorksMobilityMobileIdentity>
	    
	    final StringWriter writer = new StringWriter();
        final XmlSerializer parser = Xml.newSerializer();
	    String xml = null;
	    
	    try 
	    {
	        // Opens the document by hand instead of through startDocument, so the root gets only
	        // the default namespace and no xsi prefix declaration.
	        parser.setOutput(writer);
	        parser.startDocument("UTF-8", null);
	        parser.startTag(null, "BroadWorksMobilityMobileIdentity");
	        parser.attribute(null, "xmlns", "http://schema.belrito.com/xsi");

	        // The six flags come from the enabled, locked, hidden, video, sharing and voiceMail
	        // getters, in that order.
	        ServiceXmlBuilder.writeElement(parser, "enableAlerting", String.valueOf(profile.isEnabled()));
	        ServiceXmlBuilder.writeElement(parser, "alertClickToDialCalls", String.valueOf(profile.isLocked()));
            ServiceXmlBuilder.writeElement(parser, "alertGroupPagingCalls", String.valueOf(profile.isHidden()));
            ServiceXmlBuilder.writeElement(parser, "useDiversionInhibitor", String.valueOf(profile.isVideo()));
            ServiceXmlBuilder.writeElement(parser, "answerConfirmationRequired", String.valueOf(profile.isSharing()));
            ServiceXmlBuilder.writeElement(parser, "broadworksCallControl", String.valueOf(profile.isVoiceMail()));
	        
	        parser.startTag(null, "mobileAlertingPolicy");
	        // String.valueOf turns a null name into the text null, so devicesToRing is always
	        // present.
	        ServiceXmlBuilder.writeElement(parser, "devicesToRing", String.valueOf(profile.getName()));

	        // The alert list, holding the profile id as its single mobileNumber, is added only
	        // when the name is exactly Mobile and the features list is empty. equals is called on
	        // the constant, so a null name simply fails the test.
	        if("Mobile".equals(profile.getName()) && profile.getFeatures().isEmpty())
                {                   
                     parser.startTag(null, "mobileNumbersAlertList"); 
                     ServiceXmlBuilder.writeElement(parser, "mobileNumber", profile.getId()); 
                     parser.endTag(null, "mobileNumbersAlertList"); 
                }

	        // Closes mobileAlertingPolicy whether or not the alert list was written, keeping the
	        // nesting balanced.
	        parser.endTag(null, "mobileAlertingPolicy");
	        
	        parser.startTag(null, "mobileCallAnchoringPolicy");
	        // enableCallAnchoring follows isRoaming, inside its own policy block.
	        ServiceXmlBuilder.writeElement(parser, "enableCallAnchoring", String.valueOf(profile.isRoaming()));
	        parser.endTag(null, "mobileCallAnchoringPolicy");

	        ServiceXmlBuilder.endDocument(writer, "BroadWorksMobilityMobileIdentity", parser);
	        xml = writer.toString();
	    } 
	    catch (RuntimeException re) 
	    { 
	        throw re;
	    }
	    catch (Exception e) 
	    {
	        Logger2.error(this.tag, "error occurred while creating xml file");
	    }
	    
	    return xml;
	}
	
	/**
	 * Builds the call center agent update: an optional ACD state, the unavailable code, and a
	 * per-call-center availability list.
	 */
	public final String buildCallCenter(ContactGroup profile)
	{
	    //<?xml version="1.0" encoding="UTF-8"?>
	    //<CallCenter xmlns="http://schema.belrito.com/xsi" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
	    //    <agentUnavailableCode>232</agentUnavailableCode>
	    //   <agentACDState>Made Available</agentACDState>
	    //    <callCenterList>
	    //        <callCenterDetails>
	    //            <available>false</available>
	    //        </callCenterDetails>
	    //    </callCenterList>
	    //</CallCenter>
	    
	    final StringWriter writer = new StringWriter();
        final XmlSerializer parser = Xml.newSerializer();
	    String xml = null;
	    
	    try 
	    {
	        ServiceXmlBuilder.startDocument(writer, "CallCenter", parser);
	        
	        // agentACDState is left out only when the name is null; an empty name is still written
	        // as an empty element.
	        if(profile.getName() != null)
	        {
	            ServiceXmlBuilder.writeElement(parser, "agentACDState", profile.getName());
	        }
	        
	        //agentUnavailableCode  SURROUND WITH NIL IF NULL
            if(profile.getId() != null)
            {
                ServiceXmlBuilder.writeElement(parser, "agentUnavailableCode", profile.getId());
            }
            else
            {
                // The null id case is written in the tag-string form, and endTag gets the same
                // string so the names match.
                parser.startTag(null, "agentUnavailableCode xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                parser.endTag(null, "agentUnavailableCode xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            }
            
            // The list is written only when entries exist, and then only contacts whose isBlocked
            // is true add a callCenterDetails block. If none qualify, an empty callCenterList is
            // still sent. Example: three entries with only the second blocked give one block
            // holding its name as serviceUserId and isFavorite as available.
            if(profile.getEntries() != null && profile.getEntries().size() > 0)
            {
                parser.startTag(null, "callCenterList");
                
                for(int x=0; x<profile.getEntries().size(); x++)
                {
                  // Each entry is cast to Contact; a different element type throws
                  // ClassCastException, which is rethrown.
                  Contact c = (Contact)(profile.getEntries().get(x));
                  
                  if(c.isBlocked())
                  {
                      parser.startTag(null, "callCenterDetails");                      
                      ServiceXmlBuilder.writeElement(parser, "serviceUserId", c.getName());
                      ServiceXmlBuilder.writeElement(parser, "available", String.valueOf(c.isFavorite()));
                      parser.endTag(null, "callCenterDetails");                      
                  }
                }
                
                parser.endTag(null, "callCenterList");
            }
	        
	        ServiceXmlBuilder.endDocument(writer, "CallCenter", parser);
	        xml = writer.toString();
	    } 
	    catch (RuntimeException re) 
	    { 
	        throw re;
	    }
	    catch (Exception e) 
	    {
	        Logger2.error(this.tag, "error occurred while creating xml file");
	    }
	    
	    return xml;
	}
	
	/**
	 * Builds the personal assistant document. Only IOException is caught here, so runtime
	 * exceptions reach the caller directly, as they do through the rethrowing catches elsewhere.
	 */
	public final String buildPersonalAssistant(Attribute data)
	{
	    String xml = null;
	    StringWriter writer = new StringWriter();	    
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try
	    {
	        ServiceXmlBuilder.startDocument(writer, "PersonalAssistant", serializer);
	        ServiceXmlBuilder.writeElement(serializer, "presence", data.getName());
	        // Concatenating a boolean with the empty string gives "true" or "false", the same text
	        // String.valueOf would give.
	        ServiceXmlBuilder.writeElement(serializer, "enableExpirationTime", "" + data.isEnabled());
	        
	        // expirationTime follows enableExpirationTime only when that flag is true, and it uses
	        // getCurrentValue as its text.
	        if(data.isEnabled())
	        {
	            ServiceXmlBuilder.writeElement(serializer, "expirationTime", "" + data.getCurrentValue());
	        }
	        
	        ServiceXmlBuilder.writeElement(serializer, "enableTransferToAttendant", "" + data.isRequired());
	        
	        // attendantNumber is written only when transfer to attendant is enabled, and its text
	        // comes from getDefaultValue.
	        if(data.isRequired())
	        {
	            ServiceXmlBuilder.writeElement(serializer, "attendantNumber", data.getDefaultValue());
	        }
	        
	        // ringSplash is always written last, from isVisible.
	        ServiceXmlBuilder.writeElement(serializer, "ringSplash", "" + data.isVisible());
	        
	        ServiceXmlBuilder.endDocument(writer, "PersonalAssistant", serializer);
	        xml = writer.toString();
	    }
	    catch (IOException e)
	    {
	        Logger2.error(this.tag, "error occurred while creating xml file");
	    } 
	    
	    return xml;
	}	

	/**
	 * Builds a new conference from the given title and start. Every other option is fixed: only
	 * moderatorRequired is true, and attendeeNotification is Play Tone. start is written as given,
	 * so the caller must supply it already formatted; the end time is always sent as nil.
	 */
	public final String buildMeetMeConference(String title, String start)
    {
	    //<?xml version="1.0" encoding="UTF-8"?>
	    //<MeetMeConferencingConference 
	    //xmlns="http://schema.belrito.com/xsi" 
	    //xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
	    //    <conferenceTitle>title</conferenceTitle>
	    //    <restrictParticipants>false</restrictParticipants>
	    //    <muteAllAttendeesOnEntry>false</muteAllAttendeesOnEntry>
	    //    <endConferenceOnModeratorExit>false</endConferenceOnModeratorExit>
	    //    <moderatorRequired>true</moderatorRequired>
	    //    <requireSecurityPin>false</requireSecurityPin>
	    //    <allowUniqueIdentifier>false</allowUniqueIdentifier>
	    //    <attendeeNotification>Play Tone</attendeeNotification>
	    //    <conferenceSchedule>
	    //        <scheduleReservationless>
	    //            <startTime>2012-12-06T07:10:00-08:00</startTime>
	    //            <endTime xsi:nil="true"/>
	    //        </scheduleReservationless>
	    //    </conferenceSchedule>
	    //</MeetMeConferencingConference>
	    
	    StringWriter writer = new StringWriter();
	    XmlSerializer serializer = Xml.newSerializer();
	    String xml = null;
	    
	    try 
        {
            ServiceXmlBuilder.startDocument(writer, "MeetMeConferencingConference", serializer);
            ServiceXmlBuilder.writeElement(serializer, "conferenceTitle", title);
            ServiceXmlBuilder.writeElement(serializer, "restrictParticipants", "false");
            ServiceXmlBuilder.writeElement(serializer, "muteAllAttendeesOnEntry", "false");
            ServiceXmlBuilder.writeElement(serializer, "endConferenceOnModeratorExit", "false");
            ServiceXmlBuilder.writeElement(serializer, "moderatorRequired", "true");
            ServiceXmlBuilder.writeElement(serializer, "requireSecurityPin", "false");
            ServiceXmlBuilder.writeElement(serializer, "allowUniqueIdentifier", "false");
            ServiceXmlBuilder.writeElement(serializer, "attendeeNotification", "Play Tone");
            // Nesting order matters: scheduleReservationless sits inside conferenceSchedule, and
            // the end tags below close them in reverse order.
            serializer.startTag(null, "conferenceSchedule");
            serializer.startTag(null, "scheduleReservationless");
            ServiceXmlBuilder.writeElement(serializer, "startTime", start);
            // The endTime nil element uses the tag-string form, so its endTag repeats the
            // identical string.
            serializer.startTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            serializer.endTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            serializer.endTag(null, "scheduleReservationless");
            serializer.endTag(null, "conferenceSchedule");
            ServiceXmlBuilder.endDocument(writer, "MeetMeConferencingConference", serializer);
            
            xml = writer.toString();
        } 
	    catch (RuntimeException re) 
        { 
	        throw re;
        }
        catch (Exception e) 
        {
            Logger2.error(this.tag, "error occurred while creating xml file");
        }
        
        return xml;
    }
	
	/**
	 * Uses the same root and schedule block as buildMeetMeConference without the other conference
	 * options, so only the start time is sent.
	 */
	public final String buildMeetMeSchedule(String start)
    {
	    //<?xml version="1.0" encoding="UTF-8"?>
	    //<MeetMeConferencingConference 
	    //xmlns="http://schema.belrito.com/xsi" 
	    //xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
	    //    <conferenceSchedule>
	    //        <scheduleReservationless>
	    //            <startTime>2012-12-06T07:10:00-08:00</startTime>
	    //            <endTime xsi:nil="true"/>
	    //        </scheduleReservationless>
	    //    </conferenceSchedule>
	    //</MeetMeConferencingConference>
        
	    StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        String xml = null;
        
        try 
        {
            ServiceXmlBuilder.startDocument(writer, "MeetMeConferencingConference", serializer);
            
            serializer.startTag(null, "conferenceSchedule");
            serializer.startTag(null, "scheduleReservationless");
            
            ServiceXmlBuilder.writeElement(serializer, "startTime", start);
            
            serializer.startTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            serializer.endTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            
            serializer.endTag(null, "scheduleReservationless");
            serializer.endTag(null, "conferenceSchedule");
            
            ServiceXmlBuilder.endDocument(writer, "MeetMeConferencingConference", serializer);
            
            xml = writer.toString();
        } 
        catch (RuntimeException re) 
        { 
            throw re;
        }
        catch (Exception e) 
        {
            Logger2.error(this.tag, "error occurred while creating xml file");
        }
        
        return xml;
    }
	
	/**
	 * Maps a FormField onto the voice messaging settings; the inline comments record which field
	 * feeds which element. Each of the four address and number elements becomes a nil element when
	 * its source is null or empty, and otherwise carries the text.
	 */
	public final String buildVoiceMessaging(FormField field)
	{     
        //<?xml version="1.0" encoding="utf-8"?>
        //<VoiceMessaging>
        //    <active>true</active>
        //    <processing>On Behalf</processing>
        //    <voiceMessageDeliveryEmailAddress xsi:nil="true"/>
        //    <usePhoneMessageWaitingIndicator>true</usePhoneMessageWaitingIndicator>
        //    <sendVoiceMessageNotifyEmail>false</sendVoiceMessageNotifyEmail>
        //    <voiceMessageNotifyEmailAddress xsi:nil="true"/>
        //    <sendCarbonCopyVoiceMessage>false</sendCarbonCopyVoiceMessage>
        //    <voiceMessageCarbonCopyEmailAddress xsi:nil="true"/>
        //    <transferOnZeroToPhoneNumber>false</transferOnZeroToPhoneNumber>
        //    <transferPhoneNumber xsi:nil="true"/>
        //    <alwaysRedirectToVoiceMail>false</alwaysRedirectToVoiceMail>
        //    <busyRedirectToVoiceMail>false</busyRedirectToVoiceMail>
        //    <noAnswerRedirectToVoiceMail>false</noAnswerRedirectToVoiceMail>
        //    <outOfPrimaryZoneRedirectToVoiceMail>false</outOfPrimaryZoneRedirectToVoiceMail>
        //</VoiceMessaging>
        
	    final StringWriter writer = new StringWriter();
        final XmlSerializer parser = Xml.newSerializer();
	    String xml = null;
	    
	    try 
	    {
	        // The processing text is written as given; a null prefix is passed straight to text.
	        ServiceXmlBuilder.startDocument(writer, "VoiceMessaging", parser);
            
            //enabled (active)
            ServiceXmlBuilder.writeElement(parser, "active", String.valueOf(field.isEnabled()));
            
            //prefix (processing)
            ServiceXmlBuilder.writeElement(parser, "processing", field.getPrefix());
            
            //suffix (email address)
            if(field.getSuffix() == null || field.getSuffix().length() == 0)
            {
                // The nil case uses the tag-string form, so the following endTag must repeat the
                // same string.
                parser.startTag(null, "voiceMessageDeliveryEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                parser.endTag(null, "voiceMessageDeliveryEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            }
            else
            {
                ServiceXmlBuilder.writeElement(parser, "voiceMessageDeliveryEmailAddress", field.getSuffix());
            }
            
            //deletable (voice indicator)
            ServiceXmlBuilder.writeElement(parser, "usePhoneMessageWaitingIndicator", String.valueOf(field.isDeletable()));
            
            //editable (callback enabled)
            ServiceXmlBuilder.writeElement(parser, "sendVoiceMessageNotifyEmail", String.valueOf(field.isEditable()));
            
            //description (callback email address)
            if(field.getDescription() == null || field.getDescription().length() == 0)
            {
                parser.startTag(null, "voiceMessageNotifyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                parser.endTag(null, "voiceMessageNotifyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            }
            else
            {
                ServiceXmlBuilder.writeElement(parser, "voiceMessageNotifyEmailAddress", field.getDescription());
            }
            
            //mandatory (copy to enabled)
            ServiceXmlBuilder.writeElement(parser, "sendCarbonCopyVoiceMessage", String.valueOf(field.isMandatory()));
            
            //title (copy to email address)
            if(field.getTitle() == null || field.getTitle().length() == 0)
            {
                parser.startTag(null, "voiceMessageCarbonCopyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                parser.endTag(null, "voiceMessageCarbonCopyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            }
            else
            {
                ServiceXmlBuilder.writeElement(parser, "voiceMessageCarbonCopyEmailAddress", field.getTitle());
            }
            
            //locked (transfer to other number)
            ServiceXmlBuilder.writeElement(parser, "transferOnZeroToPhoneNumber", String.valueOf(field.isLocked()));
            
            //label (transfer to number)
            if(field.getLabel() == null || field.getLabel().length() == 0)
            {
                parser.startTag(null, "transferPhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                parser.endTag(null, "transferPhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            }
            else
            {
                ServiceXmlBuilder.writeElement(parser, "transferPhoneNumber", field.getLabel());
            }
            
            //required (always)
            ServiceXmlBuilder.writeElement(parser, "alwaysRedirectToVoiceMail", String.valueOf(field.isRequired()));
            
            //readOnly (busy)
            ServiceXmlBuilder.writeElement(parser, "busyRedirectToVoiceMail", String.valueOf(field.isReadOnly()));
            
            //hidden (noanswer)
            ServiceXmlBuilder.writeElement(parser, "noAnswerRedirectToVoiceMail", String.valueOf(field.isHidden()));
            
            //visible (outofreach)
            ServiceXmlBuilder.writeElement(parser, "outOfPrimaryZoneRedirectToVoiceMail", String.valueOf(field.isVisible()));
            
	       	// Closes the VoiceMessaging root only after all twelve children are written, keeping
	       	// the element order of the sample above.
	       	ServiceXmlBuilder.endDocument(writer, "VoiceMessaging", parser);
	        xml = writer.toString();
	    } 
	    catch (RuntimeException re) 
	    { 
	        throw re;
	    }
	    catch (Exception e) 
	    {
	        Logger2.error(this.tag, "error occurred while creating xml file");
	    }
	    
	    return xml;
	}
		
	/*
	 * Write Document
	 */
	
	private static void startDocument(StringWriter writer, String element, XmlSerializer serializer) throws IOException
	{
	    // setOutput must come before startDocument. It binds this serializer to the writer, so
	    // each serializer is used for exactly one document.
	    serializer.setOutput(writer);
	    // Writes the UTF-8 declaration; passing null leaves out the standalone attribute.
	    serializer.startDocument("UTF-8", null);
	    serializer.startTag(null, element);
	    // Both namespace declarations are added as plain attributes on the root, which is why
	    // child code can use the literal xsi:nil attribute name.
	    serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");
	    serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	private static void endDocument(StringWriter writer, String element, XmlSerializer serializer) throws IOException
	{
	    // element must equal the name given to startDocument, or the serializer rejects the end
	    // tag.
	    serializer.endTag(null, element);
	
	    // endDocument also closes any tags that are still open.
	    serializer.endDocument();
	    // flush pushes buffered output into the writer; without it, toString could miss the tail
	    // of the document.
	    serializer.flush();
	    
	    // Closing a StringWriter has no effect, so callers can still read it with toString
	    // afterwards.
	    writer.close();
	}
    /**
     * Writes a complete element with data as its text; the serializer escapes characters such as <
     * and & inside the text.
     */
    private static void writeElement(XmlSerializer serializer, String element, String data) throws IllegalArgumentException, IllegalStateException, IOException
    {
        serializer.startTag(null, element);
        serializer.text(data);
        serializer.endTag(null, element);
    }
}
