package com.veldano.streaming.config;

import com.veldano.streaming.R5StreamProtocol;
import com.veldano.streaming.core.SessionDescription;

/**
 * Stream configuration settings.
 */
public class R5Configuration {

  /**
   * Seconds of buffering. The four-argument constructor defaults it to 1 and the
   * SessionDescription constructor defaults it to 2.
   */
  protected float bufferTime;
  /**
   * Optional extra parameters. This stays null unless it is set through the six-argument
   * constructor or setParameters.
   */
  protected String parameters;
  protected int port;
  protected String contextName;
  protected String host;
  /**
   * No constructor sets the stream name, so it is null until setStreamName is called.
   */
  protected String streamName;
  /**
   * Only the SessionDescription constructor assigns this. Every other construction path leaves it
   * null.
   */
  protected SessionDescription sdp;
  protected R5StreamProtocol protocol;
  
  /**
   * Creates new instance of stream configuration.
   * 
   * @param protocol    The protocol to use.
   * @param host        Host of media server
   * @param port        Port to use for streaming.
   * @param contextName Application name.
   */
  public R5Configuration(R5StreamProtocol protocol, String host, int port, String contextName) {
    // Delegates with a default buffer of 1 second.
    this(protocol, host, port, contextName, 1f);
  }
  
  /**
   * Creates new instance of stream configuration.
   * 
   * @param protocol    The protocol to use.
   * @param host        Host of media server
   * @param port        Port to use for streaming.
   * @param contextName Application name.
   * @param bufferTime  The buffer time in seconds.
   */
  public R5Configuration(R5StreamProtocol protocol, String host, int port, String contextName, float bufferTime) {
    this.protocol = protocol;
    this.host = host;
    this.port = port;
    this.contextName = contextName;
    this.bufferTime = bufferTime;
  }
  
  /**
   * Creates new instance of stream configuration.
   * 
   * @param protocol    The protocol to use.
   * @param host        Host of media server
   * @param port        Port to use for streaming.
   * @param contextName Application name.
   * @param bufferTime  The buffer time in seconds.
   * @param params      Additional parameters.
   */
  public R5Configuration(R5StreamProtocol protocol, String host, int port, String contextName, float bufferTime, String params) {
    // Runs after delegation, so the protocol, host, port, context and buffer time are already
    // stored. A null params leaves parameters null.
    this(protocol, host, port, contextName, bufferTime);
    setParameters(params);
  }
  
  /**
   * Creates new instance of stream configuration.
   * 
   * @param protocol    The protocol to use.
   * @param host        Host of media server
   * @param port        Port to use for streaming.
   * @param contextName Application name.
   * @param sdp         Session description.
   */
  public R5Configuration(R5StreamProtocol protocol, String host, int port, String contextName, SessionDescription sdp) {
    // Configurations built from a session description default to a 2 second buffer instead of 1.
    this(protocol, host, port, contextName, 2f);
    this.sdp = sdp;
  }
  
  /**
   * Obtain buffer time.
   * 
   * @return Float number of seconds buffer time.
   */
	public float getBufferTime() {
		return bufferTime;
	}

	/**
	 * Obtain context name mapped to server application.
	 * 
	 * @return String, name of context.
	 */
	public String getContextName() {
		return contextName;
	}

	/**
	 * Obtain host where media server lives.
	 * 
	 * @return String, name of host or string representation of IP.
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * Obtain additional (optional) parameters.
	 * 
	 * @return String, additional parameters.
	 */
	public String getParameters() {
    return parameters;
  }

	/**
	 * The port to use.
	 * 
	 * @return int, the port where we are trying to access media server.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Protocol to use.
	 * 
	 * @return R5StreamProtocol, type, the enumeration of possible protocols.
	 */
  public R5StreamProtocol getProtocol() {
    return protocol;
  }
  
  /**
   * Obtain session description.
   * 
   * @return SessionDescription, SDP for request.
   */
  public SessionDescription getSDP() {
    return sdp;
  }
 
  /**
   * Obtain stream name to use by publisher.
   * 
   * @return String, name of stream.
   */
  public String getStreamName() {
		return streamName;
	}
  
  /**
   * Set buffer time. Seconds of buffer.
   * 
   * @param value float, seconds buffer.
   */
  public void setBufferTime(float value) {
  	// Stored as given, with no range check on the value.
  	bufferTime = value;
  }
  
  /**
   * Set by name the context to use on server. Also known as application.
   * 
   * @param contextName String, name of context.
   */
  public void setContextName(String contextName) {
    this.contextName = contextName;
  }
  
  /**
   * Set the host address of server.
   * 
   * @param host String, IP or host name.
   */
  public void setHost(String host) {
    this.host = host;
  }
  
  /**
   * Set additional parameters.
   * 
   * @param params String, additional parameters.
   */
  public void setParameters(String params) {
  	parameters = params;
  }

  /**
   * Set the port to use on request.
   * 
   * @param port int, port number to use.
   */
  public void setPort(int port) {
    // Stored as given, with no check that it is a valid port number.
    this.port = port;
  }
  
  /**
   * Set the protocol to use on request.
   * 
   * @param protocol R5StreamProtocol, enumerated protocol type.
   */
  public void setProtocol(R5StreamProtocol protocol) {
    this.protocol = protocol;
  }

  /**
   * Sets the stream name.
   * 
   * @param streamName String, stream to publish.
   */
  public void setStreamName(String streamName) {
  	this.streamName = streamName;
  }
  
}
