package com.selnolia.api.msgService;

import java.util.HashMap;

/**
 * A message's request context: its content type, message type, encoding, named attributes and
 * the URL it is to be posted to.
 */
public class MsgContext {

    private String  _contentType = null;
    private String  _messageType = null;
    private String  _encoding    = null;
    private String  _msgURL      = null;
    private HashMap _attributes  = new HashMap();

    public String getContentType() {
        return _contentType;
    }

    public void setContentType( String contentType ) {
        _contentType = contentType;
    }

    public String getMessageType() {
        return _messageType;
    }

    public void setMessageType( String messageType ) {
        _messageType = messageType;
    }

    public String getEncoding() {
        return _encoding;
    }

    public void setEncoding( String encoding ) {
        _encoding = encoding;
    }

    /**
     * Null until the caller that sends the message sets it.
     */
    public String getMsgURL() {
        return _msgURL;
    }

    public void setMsgURL( String msgURL ) {
        _msgURL = msgURL;
    }

    public String getAttribute( String name ) {
        return (String)_attributes.get( name );
    }

    public void setAttribute( String name, String value ) {
        _attributes.put( name, value );
    }

}
