/*
 * Checks the shared message-service helper against the shipped template map: the contexts it
 * builds for APIs and services, template caching including under concurrent calls, and its
 * resource and stream helpers. Several tests reach the helper's private template properties by
 * reflection and add entries; since every test uses the one shared instance, those entries remain
 * for tests that run later.
 */
package com.selnolia.api.msgService;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OFMsgServiceHelperTest {

    private static final String SHIPPED_TYPE = "getOrderList";
    private static final String SHIPPED_TEMPLATE = "WEB-INF/templates/getOrderList.xml";

    /**
     * The same object getInstance returns everywhere, so state changed through it is shared by all
     * tests.
     */
    private final OFMsgServiceHelper helper = OFMsgServiceHelper.getInstance();

    @Test
    void sharedInstanceLoadsTheShippedMap() {
        assertSame( helper, OFMsgServiceHelper.getInstance() );
        assertNotNull( helper.getMsgContext( "getOrderList", SHIPPED_TYPE ).getAttribute( "TemplateData" ) );
    }

    @Test
    void apiContextCarriesTheTemplateAndEnvironment() throws Exception {
        MsgContext context = helper.getMsgContext( "getOrderList", SHIPPED_TYPE );
        context.setAttribute( OFMsgServiceHelper.INTEROP_API_DATA_KEY, "<Order/>" );

        assertContext( context, "getOrderList", "N" );
        assertEquals( "<Order/>", context.getAttribute( OFMsgServiceHelper.INTEROP_API_DATA_KEY ) );

        String template = OFMsgServiceHelper.inputStreamAsString(
            OFMsgServiceHelper.locateResource( SHIPPED_TEMPLATE ).openStream() );
        // TemplateData is expected to equal the template read through inputStreamAsString, so its
        // lines end with \n.
        assertEquals( template, context.getAttribute( "TemplateData" ) );
        // The second call gets the very string that the first cached.
        assertSame( context.getAttribute( "TemplateData" ),
            helper.getMsgContext( "getOrderList", SHIPPED_TYPE ).getAttribute( "TemplateData" ) );
    }

    @Test
    void serviceContextIsAFlowAndApiContextIsNot() {
        MsgContext service = helper.getMsgContext( "createOrderFlow", SHIPPED_TYPE, true );
        MsgContext api = helper.getMsgContext( "getOrderList", SHIPPED_TYPE, false );

        assertContext( service, "createOrderFlow", "Y" );
        assertContext( api, "getOrderList", "N" );
        // A service context gets the same template as an API context of the same message type, so
        // the template depends on the type, not the name.
        assertEquals( helper.getMsgContext( "getOrderList", SHIPPED_TYPE ).getAttribute( "TemplateData" ),
            service.getAttribute( "TemplateData" ) );
    }

    @Test
    void concurrentCallsCacheEveryTemplate() throws Exception {
        Properties props = templateProps();
        // 4000 new types all point at the shipped template, giving the eight threads many distinct
        // first reads at once.
        for ( int i = 0; i < 4000; i++ ) {
            props.put( "concurrentType" + i, SHIPPED_TEMPLATE );
        }
        ExecutorService pool = Executors.newFixedThreadPool( 8 );
        Future[] first = new Future[4000];
        for ( int i = 0; i < 4000; i++ ) {
            String type = "concurrentType" + i;
            // type is a fresh variable on each pass, so each task captures its own key.
            first[i] = pool.submit( () -> helper.getMsgContext( "getOrderList", type ).getAttribute( "TemplateData" ) );
        }
        pool.shutdown();
        // Each type was read once, so every later call gets the cached string back.
        for ( int i = 0; i < 4000; i++ ) {
            // get waits for each task; assertSame requires the later call to return the identical
            // string object, not just an equal one.
            assertSame( first[i].get(), helper.getMsgContext( "getOrderList", "concurrentType" + i ).getAttribute( "TemplateData" ) );
        }
    }

    @Test
    void fileContentsAreReturnedUnchanged( @TempDir Path dir ) throws Exception {
        Path file = dir.resolve( "template.xml" );
        // The \r\n pair is kept here, unlike inputStreamAsString, which turns "a\r\nb" into
        // "a\nb\n".
        Files.writeString( file, "a\r\nb" );
        assertEquals( "a\r\nb", OFMsgServiceHelper.fileContentsAsString( file.toString() ) );
    }

    @Test
    void unmappedOrUnlocatedTemplatesGiveNoTemplateData() throws Exception {
        // A type with no entry in the map gives a null TemplateData rather than an exception.
        assertNull( helper.getMsgContext( "getItemList", "unmappedType" ).getAttribute( "TemplateData" ) );

        Properties props = templateProps();
        props.put( "missingTemplateType", "WEB-INF/templates/missing.xml" );
        // The mapping exists but the path cannot be located on the class path, which also gives
        // null.
        assertNull( helper.getMsgContext( "getItemList", "missingTemplateType", false ).getAttribute( "TemplateData" ) );
        // Nothing was cached, so once the path can be located a later call reads it.
        props.put( "missingTemplateType", SHIPPED_TEMPLATE );
        assertNotNull( helper.getMsgContext( "getItemList", "missingTemplateType" ).getAttribute( "TemplateData" ) );
    }

    @Test
    void missingResourcesAreNullOrEmpty() {
        assertNull( OFMsgServiceHelper.locateResource( "WEB-INF/properties/missing.properties" ) );
        // A missing properties file gives an empty Properties, not null.
        assertTrue( OFMsgServiceHelper.loadProps( "WEB-INF/properties/missing.properties" ).isEmpty() );
    }

    @Test
    void streamLinesEachEndWithNewline() throws Exception {
        assertEquals( "a\nb\n", OFMsgServiceHelper.inputStreamAsString( new ByteArrayInputStream( "a\r\nb".getBytes() ) ) );
    }

    private Properties templateProps() throws Exception {
        // Reads the private field by name, so renaming it in the helper breaks these tests at run
        // time.
        Field field = OFMsgServiceHelper.class.getDeclaredField( "_templateProps" );
        field.setAccessible( true );
        return (Properties)field.get( helper );
    }

    private static void assertContext( MsgContext context, String name, String isFlow ) {
        assertEquals( "application/x-www-form-urlencoded", context.getContentType() );
        assertEquals( SHIPPED_TYPE, context.getMessageType() );
        assertEquals( "UTF-8", context.getEncoding() );
        assertEquals( name, context.getAttribute( "ApiName" ) );
        assertEquals( name, context.getAttribute( "InteropApiName" ) );
        assertEquals( isFlow, context.getAttribute( "IsFlow" ) );
        // These attributes are expected to be empty, while progId and userId only need to be
        // present.
        assertEquals( "", context.getAttribute( "ServiceName" ) );
        assertEquals( "", context.getAttribute( "YFSEnvironment.locale" ) );
        assertNotNull( context.getAttribute( "YFSEnvironment.progId" ) );
        assertNotNull( context.getAttribute( "YFSEnvironment.userId" ) );
        assertEquals( "", context.getAttribute( "YFSEnvironment.version" ) );
    }

}
