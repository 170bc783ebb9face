/*
 * Parses fixed response strings through the EntityXMLPuller singleton and checks the Entity list
 * it builds: type, attributes, name and child lists. test2 also passes its result to the
 * EntityXMLBuilder singleton and checks that something is written. The last test covers child
 * elements the parser does not list and must step over.
 */
package com.renvovo.mobile.android.lib.test;


import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.xml.entity.EntityXMLBuilder;
import com.renvovo.mobile.android.lib.xml.entity.EntityXMLPuller;

import java.util.List;

public class EntityXMLPullerTests extends AndroidTestCase {

	/**
	 * One alarm inside an entities wrapper, with an empty triggerentity list and name text without
	 * trailing space.
	 */
	private static String TEST_1_XML = "<rsp status=\"ok\"><entities total=\"1\"><alarm guid=\"2dc86e0a7af24992997b7efefefec227\" instanceId=\"21574\"><name>Lots of alarms</name><acknowledgedTime>0001-01-01T00:00:00</acknowledgedTime><triggerentity total=\"0\"></triggerentity><triggerEvent>Manual action</triggerEvent><triggerTime>2011-01-17T18:11:39</triggerTime></alarm></entities></rsp>";
    /**
     * Alarm directly under rsp with no entities wrapper; attachedentities holds 12 cameras, 11
     * areas and 3 doors, and text values end in a space.
     */
    private static String TEST_2_XML = "<rsp status=\"ok\"><alarm guid=\"2dc86e0a7af24992997b7efefefec227\" instanceId=\"21574\"><name>Lots of alarms </name><acknowledgedTime>0001-01-01T00:00:00 </acknowledgedTime><triggerentity total=\"0\"></triggerentity><triggerEvent>Manual action </triggerEvent><triggerTime>2011-01-17T18:11:39 </triggerTime><attachedentities total=\"26\"><camera guid=\"0000000100000000000000408c8ddbca\" isPtz=\"False\"><name>Entrance -Elevator hallway </name><status>online </status></camera><camera guid=\"0000000400000000000000079a8017e7\" isPtz=\"False\"><name>Front fire escape - hallway </name><status>online </status></camera><camera guid=\"0000003d00040000000000079a800981\" isPtz=\"False\"><name>Entrance - main </name><status>online </status></camera><camera guid=\"0000000100000000000000408c875b91\" isPtz=\"False\"><name>Entrance - main external </name><status>offline </status></camera><camera guid=\"0000000100000000000000079a0001aa\" isPtz=\"True\"><name>S1500 - Cam - 01 </name><status>offline </status></camera><camera guid=\"0000000100000000000000079a800981\" isPtz=\"False\"><name>Entrance - main side view </name><status>online </status></camera><camera guid=\"0000003d000c0000000000079a8017e7\" isPtz=\"False\"><name>Elevator #1 </name><status>online </status></camera><camera guid=\"0000000300000000000000075f7154d1\" isPtz=\"False\"><name>Bosch VIP1600 - Cam - 03 </name><status>offline </status></camera><camera guid=\"0000000100000000000000079af00126\" isPtz=\"False\"><name>Verint S2700e - Cam - 01 </name><status>offline </status></camera><camera guid=\"0447ef5398984571a79140dee0637346\" isPtz=\"False\"><name>Archiver Simulator - Encoder 00103-00001 </name><status>offline </status></camera><camera guid=\"0000000100000000000000408c822228\" isPtz=\"False\"><name>10.2.18.201 - Cam - 01 </name><status>offline </status></camera><camera guid=\"0000000100000000000000408c87643b\" isPtz=\"False\"><name>Hallway-DEV </name><status>online </status></camera><area guid=\"c612e15683074b7c952b5c0042b9ad6b\"><name>1st floor </name></area><area guid=\"ddff46731040497fbb34128e62a92da5\"><name>10.0.19.15 (Omnicast 4.5 SR1) </name></area><area guid=\"7ea9d4bfb6a94573b2c2a274bd05c4d1\"><name>PLATO - 4.4 </name></area><area guid=\"4848fc5188464df39982380480fb3730\"><name>10.0.19.25 (Omnicast 4.5 SR1) </name></area><area guid=\"1f232368defb4b6e92a6cfa0cc502202\"><name>10.0.19.41 (Omnicast 4.5 SR1) </name></area><area guid=\"679d599400e54204999e5eed5cc64e7e\"><name>10.0.19.28 (Omnicast 4.6 GA) </name></area><area guid=\"3309ada3ed894913a1ec1f19f12132a2\"><name>server-a.example (Omnicast 4.5) </name></area><area guid=\"777babcf2ae34fb490d6f413fb83db52\"><name>server-b.example (Omnicast 4.4 SR1) </name></area><area guid=\"5034fc9af61c4edbb087f97b978b8ba6\"><name>New site </name></area><area guid=\"c9feafdedb9a41b3a6191bf04270b4b0\"><name>Parking </name></area><area guid=\"155cb75c1cc7495888e7139c9511baad\"><name>New site </name></area><door guid=\"aed33cbaa9c644b4a7e562705877ee0f\" isLocked=\"True\" isOpen=\"False\"><name>Development </name><status>offline </status><maintenanceMode>False </maintenanceMode></door><door guid=\"0e1f6affb83c421299979898c56e3731\" isLocked=\"True\" isOpen=\"False\"><name>Support Door </name><status>offline </status><maintenanceMode>False </maintenanceMode></door><door guid=\"e4139a150c7a498894922b66c15822ca\" isLocked=\"True\" isOpen=\"False\"><name>Fire Exit </name><status>offline </status><maintenanceMode>False </maintenanceMode></door></attachedentities></alarm></rsp>";
    
    /**
     * Filled by test2 so its parsed list can be handed to the builder.
     */
    private List<Entity> parsedEntities = null;

    public void test1() throws Throwable {
        EntityXMLPuller puller = EntityXMLPuller.getInstance();
        List<Entity> entities = puller.parseEntities(TEST_1_XML);
        assertTrue("Entity list should contain entities.", !entities.isEmpty());
        
        // Check main entity
        Entity alarm = entities.get(0);
        // Compares the numeric type constant; getTypeAsString only feeds the failure message.
        assertEquals("Entity should be an alarm; was" + alarm.getTypeAsString(), Entity.ALARM, alarm.getType());
        
        //InstanceID
        String instanceID = alarm.getAttribute("instanceid");
        // The key is lowercase although the XML spells instanceId, so this passes only if the
        // puller stores attribute names lowercased.
        assertEquals("InstanceID should be 21574, was" + instanceID, "21574", instanceID);
        
        String name = alarm.getName();
        
        assertEquals("Name should be \"Lots of alarms\", was " + name, 
        		"Lots of alarms", name);
        
        // getChild returns Object; the unchecked cast below assumes a child list is stored as
        // List<Entity>.
        Object child = alarm.getChild("triggerentity");
        assertNotNull("Triggerentity child should not be null", child);
        
        List<Entity> triggerEntity = (List<Entity>)child;
        // Only used to build the failure message.
        String contents = "";
        for(Entity e : triggerEntity) {
        	contents += e.toString();
        }
        assertTrue("Triggerentity child should be empty, contained " + contents,
        		triggerEntity.isEmpty());
    }
    
    public void test2() throws Throwable {
        EntityXMLPuller puller = EntityXMLPuller.getInstance();
        List<Entity> entities = puller.parseEntities(TEST_2_XML);
        // Stored in the field so the builder step below writes this parsed list.
        parsedEntities = entities;
        
        assertTrue("Entity list should contain entities.", !entities.isEmpty());
        
        // Check main entity
        Entity alarm = entities.get(0);
        assertEquals("Entity should be an alarm; was" + alarm.getTypeAsString(), 
        		Entity.ALARM, alarm.getType());
        
        Object child = alarm.getChild("attachedentities");
        assertNotNull("Attachedentity child should not be null", child);
        
        List<Entity> attachedEntity = (List<Entity>)child;
        String contents = "";
        for(Entity e : attachedEntity) {
        	contents += e.toString();
        }
        assertTrue("Triggerentity child should not be empty",
        		!attachedEntity.isEmpty());
        // 26 is the sum of 12 cameras, 11 areas and 3 doors, matching the total attribute.
        assertEquals("Triggerentity child should contain 26 entities, contains " +
        		attachedEntity.size(), 26, attachedEntity.size());
        
		EntityXMLBuilder builder = EntityXMLBuilder.getInstance();
		
		// Round trip checks only that some output exists, not its content.
		String xml = builder.writeEntities(parsedEntities);
		assertTrue(xml != null);
		assertTrue(xml.equals("") ? false : true);
    }

    /** Unlisted children holding elements, right after their start tag or after text, are stepped over whole. */
    public void testUnlistedChildrenWithNestedElements() throws Throwable {
        // extra has an element right after its start tag and more has text before an empty
        // element; parsing must skip both whole, or name, status and the area would be lost.
        List<Entity> entities = EntityXMLPuller.getInstance().parseEntities("<rsp status=\"ok\"><entities total=\"2\">"
                + "<camera guid=\"c1\"><extra><a>1</a></extra><name>Lobby PTZ</name><more>text<b/></more><status>online</status></camera>"
                + "<area guid=\"a1\"><name>Lobby</name></area></entities></rsp>");
        assertEquals(2, entities.size());
        assertEquals("Lobby PTZ", entities.get(0).getName());
        // status is a child element here but is read with getAttribute, so the puller stores such
        // element text as attributes.
        assertEquals("online", entities.get(0).getAttribute("status"));
        assertEquals("Lobby", entities.get(1).getName());
    }
    
}
