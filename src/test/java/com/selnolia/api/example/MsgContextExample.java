/*
 * Asks the shared helper for a message context, sets an example payload on it, then prints its
 * content type, message type, encoding and the listed attributes.
 */
package com.selnolia.api.example;

import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.OFMsgServiceHelper;

/**
 * Builds and prints a message context.
 * Arguments: an API or service name, a message type and, for a service, the word "service".
 */
public class MsgContextExample {

    /**
     * Attribute names printed in order; a name the context lacks prints as null.
     */
    private static final String[] ATTRIBUTES = {
        "ApiName", "InteropApiName", "IsFlow", "ServiceName", "YFSEnvironment.locale",
        "YFSEnvironment.progId", "YFSEnvironment.userId", "YFSEnvironment.version", "TemplateData",
        OFMsgServiceHelper.INTEROP_API_DATA_KEY
    };

    public static void main( String[] args ) {
        OFMsgServiceHelper helper = OFMsgServiceHelper.getInstance();
        // With a third argument, the service flag is true only when it is exactly "service";
        // otherwise the two-argument overload is used.
        MsgContext context = args.length > 2
            ? helper.getMsgContext( args[0], args[1], "service".equals( args[2] ) )
            : helper.getMsgContext( args[0], args[1] );

        // Set after the context is built, so it replaces any value the helper put under this key.
        context.setAttribute( OFMsgServiceHelper.INTEROP_API_DATA_KEY, "<Order OrderNo=\"1\"/>" );

        System.out.println( "Content type: " + context.getContentType() );
        System.out.println( "Message type: " + context.getMessageType() );
        System.out.println( "Encoding: " + context.getEncoding() );
        for ( int i = 0; i < ATTRIBUTES.length; i++ ) {
            System.out.println( ATTRIBUTES[i] + ": " + context.getAttribute( ATTRIBUTES[i] ) );
        }
    }

}
