package com.belrito.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 * Exists as a wrapper around java.net.Socket to allow SSL to be implemented via JNI.
 */
public class SecureSocket extends Socket {

  private static final String TAG = "SecureSocket";

  /** The read lock. */
  private final Object m_readLock = new Object();

  /** The write lock. */
  private final Object m_writeLock = new Object();

  /** The wrapped plain socket. */
  private Socket m_socket;

  /** Native handle. */
  private long m_handle;
  
  /** The raw in stream. */
  private java.io.InputStream m_rawInStream;
  
  /** The raw out stream. */
  private java.io.OutputStream m_rawOutStream;

  /** The SSL input stream. */
  private InStream m_istream;
  
  /** The SSL output stream. */
  private OutStream m_ostream;
  
  /** The m_ignore SSL errors. */
  private boolean m_ignoreSslErrors;
  
  /**
   * When set, this name is used in the handshake instead of the one taken from the remote address.
   */
  private String m_hostName;

  static {
    // Loaded in this order when the class is first used. A missing library fails class
    // initialisation, so no instance can be created.
    System.loadLibrary("UCLoggerCore");
    System.loadLibrary("UCUtilsCore");
    System.loadLibrary("SecureSocket");
  }

  /**
   * Instantiates a new secure socket.
   * 
   * @throws IOException the iO exception
   */
  public SecureSocket() throws IOException {
    super();
    // init() sets m_socket to null, so it must run before the wrapped socket is assigned. If
    // nativeInit fails, construction ends with IOException.
    init();
    // Left unconnected, so the raw streams stay null until connect(SocketAddress, int) fetches
    // them.
    m_socket = new Socket();
  }

  /**
   * Instantiates a new secure socket.
   * 
   * @param address
   *          the address
   * @param port
   *          the port
   * @throws UnknownHostException
   *           the unknown host exception
   * @throws IOException
   *           the iO exception
   */
  public SecureSocket(final String address, final int port)
      throws UnknownHostException, IOException {
    super();
    // init runs before the wrapped socket is opened, so a native setup failure opens no TCP
    // connection.
    init();
    // Connects at TCP level only. The SSL handshake still needs connect() before the SSL streams
    // carry data.
    try {
      m_socket = new Socket(address, port);
    } catch (final IOException ex) {
      nativeDestroy();
      throw ex;
    }
    m_rawInStream = m_socket.getInputStream();
    m_rawOutStream = m_socket.getOutputStream();
  }

  /**
   * Instantiates a new secure socket.
   * 
   * @param address
   *          the address
   * @param port
   *          the port
   * @param clientAddress
   *          the client address
   * @param clientPort
   *          the client port
   * @throws IOException
   *           the iO exception
   */
  public SecureSocket(final String address, final int port,
      final InetAddress clientAddress, final int clientPort)
      throws IOException {
    super();
    init();
    try {
      m_socket = new Socket(address, port, clientAddress, clientPort);
    } catch (final IOException ex) {
      nativeDestroy();
      throw ex;
    }
    m_rawInStream = m_socket.getInputStream();
    m_rawOutStream = m_socket.getOutputStream();
  }

  /**
   * Instantiates a new secure socket.
   * 
   * @param address
   *          the address
   * @param port
   *          the port
   * @throws IOException
   *           the iO exception
   */
  public SecureSocket(final InetAddress address, final int port)
      throws IOException {
    super();
    init();
    try {
      m_socket = new Socket(address, port);
    } catch (final IOException ex) {
      nativeDestroy();
      throw ex;
    }
    m_rawInStream = m_socket.getInputStream();
    m_rawOutStream = m_socket.getOutputStream();
  }

  /**
   * Instantiates a new secure socket.
   * 
   * @param address
   *          the address
   * @param port
   *          the port
   * @param clientAddress
   *          the client address
   * @param clientPort
   *          the client port
   * @throws IOException
   *           the iO exception
   */
  public SecureSocket(final InetAddress address, final int port,
      final InetAddress clientAddress, final int clientPort)
      throws IOException {
    super();
    init();
    try {
      m_socket = new Socket(address, port, clientAddress, clientPort);
    } catch (final IOException ex) {
      nativeDestroy();
      throw ex;
    }
    m_rawInStream = m_socket.getInputStream();
    m_rawOutStream = m_socket.getOutputStream();
  }

  /**
   * Instantiates a new secure socket.
   * 
   * @param proxy
   *          the proxy
   * @throws IOException
   *           the iO exception
   */
  public SecureSocket(final Proxy proxy) throws IOException {
    super();
    init();
    // Left unconnected, as with the no-argument constructor. The raw streams come from
    // connect(SocketAddress, int).
    m_socket = new Socket(proxy);
  }

  /**
   * Instantiates a new secure socket.
   * 
   * @param socket
   *          the socket
   * @throws IOException
   *           the iO exception
   */
  public SecureSocket(final Socket socket) throws IOException {
    super();
    init();
    // The given socket is wrapped, not copied, so closing this SecureSocket closes it too.
    m_socket = socket;
    m_rawInStream = m_socket.getInputStream();
    m_rawOutStream = m_socket.getOutputStream();
  }

  /**
   * Set the flag indicating if SSL certificate errors should be ignored
   * 
   * @param ignoreSslErrors New value for the flag
   */
  public void setIgnoreSslErrors(final boolean ignoreSslErrors) {
    m_ignoreSslErrors = ignoreSslErrors;
  }

  /**
   * Return the flag indicating if SSL certificate errors should be ignored
   * 
   * @return true, if the flag is set
   */
  public boolean getIgnoreSslErrors() {
    return m_ignoreSslErrors;
  }
  
  /**
   * Sets the hostname.
   *
   * @param hostName the host name
   */
  public void setHostName(final String hostName) {
    m_hostName = hostName;
  }
  
  /**
   * Gets the host name.
   *
   * @return the host name
   */
  public String getHostName() {
    return m_hostName;    
  }
  
  /**
   * Resets the state and initialises the native SSL context.
   * 
   * @throws IOException
   *           the iO exception
   */
  private void init() throws IOException {
    m_socket = null;
    m_istream = null;
    m_ostream = null;
    m_rawInStream = null;
    m_rawOutStream = null;
    
    // A false result aborts construction with IOException.
    if (!nativeInit()) {
      throw new IOException("Error initialising SSL ");
    }
  }

  /**
   * Perform the SSL handshake using the connected socket.
   * 
   * @throws IOException
   *           the iO exception
   */
  public void connect() throws IOException {
    if (null == m_socket) {
      throw new IOException("Trying to connect on null socket");
    }
    // An explicit host name takes precedence over the remote address.
    String hostName = m_hostName; 
    if (null == hostName) {
      try {
        // An unconnected socket gives a null address, and a non-InetSocketAddress fails the cast;
        // both become IOException. getHostString performs no reverse lookup.
        hostName = ((InetSocketAddress)m_socket.getRemoteSocketAddress()).getHostString();
      } catch (Exception ex) {
        Log.e(TAG, "Error obtaining host name", ex);
        throw new IOException("Invalid host name");
      }
    }
    // Guards against a null name from either source.
    if (null == hostName) {
      throw new IOException("Invalid socket address");
    }
    // The string form of the wrapped socket is passed as the reference argument.
    if (!sslConnect(this.toString(), hostName)) {
      throw new IOException("Failed to complete SSL handshake");
    }
  }

  /**
   * Channels are not supported.
   * 
   * @return always null
   */
  @Override
  public SocketChannel getChannel() {
    return null;
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#close()
   */
  @Override
  public synchronized void close() throws IOException {
    // The wrapped socket is closed before the native context is destroyed.
    m_socket.close();
    
    nativeDestroy();
    // After this, isClosed is true, so the stream getters throw instead of creating new streams.
    m_istream = null;
    m_ostream = null;
    m_rawInStream = null;
    m_rawOutStream = null;
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getInetAddress()
   */
  @Override
  public InetAddress getInetAddress() {
    // This getter, like every delegating getter and setter below, acts on the wrapped socket, not
    // on the Socket this class extends.
    return m_socket.getInetAddress();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getInputStream()
   */
  @Override
  public InputStream getInputStream() throws IOException {
    // The checks run in this order: closed, then not connected, then input shut down.
    if (isClosed()) {
      throw new SocketException("Socket is closed");
    }
    if (!isConnected()) {
      throw new SocketException("Socket is not connected");
    }
    if (isInputShutdown()) {
      throw new SocketException("Socket output is shutdown");
    }
    // The stream is created once under this object's lock, and every later call returns the same
    // instance.
    synchronized (this) {
      if (m_istream == null) {
        m_istream = new InStream();
      }
    }
    return m_istream;
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getKeepAlive()
   */
  @Override
  public boolean getKeepAlive() throws SocketException {
    return m_socket.getKeepAlive();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getLocalAddress()
   */
  @Override
  public InetAddress getLocalAddress() {
    return m_socket.getLocalAddress();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getLocalPort()
   */
  @Override
  public int getLocalPort() {
    return m_socket.getLocalPort();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getOutputStream()
   */
  @Override
  public OutputStream getOutputStream() throws IOException {
    if (isClosed()) {
      throw new SocketException("Socket is closed");
    }
    if (!isConnected()) {
      throw new SocketException("Socket is not connected");
    }
    if (isOutputShutdown()) {
      throw new SocketException("Socket output is shutdown");
    }
    // The stream is created once under this object's lock, and every later call returns the same
    // instance.
    synchronized (this) {
      if (m_ostream == null) {
        m_ostream = new OutStream();
      }
    }
    return m_ostream;
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getPort()
   */
  @Override
  public int getPort() {
    return m_socket.getPort();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getSoLinger()
   */
  @Override
  public int getSoLinger() throws SocketException {
    return m_socket.getSoLinger();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getReceiveBufferSize()
   */
  @Override
  public int getReceiveBufferSize() throws SocketException {
    return m_socket.getReceiveBufferSize();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getSendBufferSize()
   */
  @Override
  public int getSendBufferSize() throws SocketException {
    return m_socket.getSendBufferSize();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getSoTimeout()
   */
  @Override
  public int getSoTimeout() throws SocketException {
    return m_socket.getSoTimeout();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getTcpNoDelay()
   */
  @Override
  public boolean getTcpNoDelay() throws SocketException {
    return m_socket.getTcpNoDelay();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#setKeepAlive(boolean)
   */
  @Override
  public void setKeepAlive(final boolean isKeepAlive) throws SocketException {
    m_socket.setKeepAlive(isKeepAlive);
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#setSendBufferSize(int)
   */
  @Override
  public void setSendBufferSize(final int sendSize) throws SocketException {
    m_socket.setSendBufferSize(sendSize);
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#setReceiveBufferSize(int)
   */
  @Override
  public void setReceiveBufferSize(final int rcvSize) throws SocketException {
    m_socket.setReceiveBufferSize(rcvSize);
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#setSoLinger(boolean, int)
   */
  @Override
  public void setSoLinger(final boolean isOn, final int timeout) throws SocketException {
    m_socket.setSoLinger(isOn, timeout);
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#setSoTimeout(int)
   */
  @Override
  public void setSoTimeout(final int timeout) throws SocketException {
    m_socket.setSoTimeout(timeout);
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#setTcpNoDelay(boolean)
   */
  @Override
  public void setTcpNoDelay(final boolean on) throws SocketException {
    m_socket.setTcpNoDelay(on);
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#toString()
   */
  @Override
  public String toString() {
    return m_socket.toString();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#shutdownInput()
   */
  @Override
  public void shutdownInput() throws IOException {
    m_socket.shutdownInput();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#shutdownOutput()
   */
  @Override
  public void shutdownOutput() throws IOException {
    m_socket.shutdownOutput();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getLocalSocketAddress()
   */
  @Override
  public SocketAddress getLocalSocketAddress() {
    return m_socket.getLocalSocketAddress();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getRemoteSocketAddress()
   */
  @Override
  public SocketAddress getRemoteSocketAddress() {
    return m_socket.getRemoteSocketAddress();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#isBound()
   */
  @Override
  public boolean isBound() {
    return m_socket.isBound();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#isConnected()
   */
  @Override
  public boolean isConnected() {
    return m_socket.isConnected();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#isClosed()
   */
  @Override
  public boolean isClosed() {
    return m_socket.isClosed();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#bind(java.net.SocketAddress)
   */
  @Override
  public void bind(final SocketAddress localAddr) throws IOException {
    m_socket.bind(localAddr);
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#connect(java.net.SocketAddress)
   */
  @Override
  public void connect(final SocketAddress remoteAddr) throws IOException {
    // A timeout of 0 means wait indefinitely, as for Socket.connect.
    connect(remoteAddr, 0);
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#connect(java.net.SocketAddress, int)
   */
  @Override
  public void connect(final SocketAddress remoteAddr, final int timeout) throws IOException {
    m_socket.connect(remoteAddr, timeout);
    // The raw streams are taken before the handshake. Until then, rawRead and rawWrite return 0.
    m_rawInStream = m_socket.getInputStream();
    m_rawOutStream = m_socket.getOutputStream();
    // The handshake runs on every connect, and a failure surfaces here as IOException.
    connect();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#isInputShutdown()
   */
  @Override
  public boolean isInputShutdown() {
    return m_socket.isInputShutdown();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#isOutputShutdown()
   */
  @Override
  public boolean isOutputShutdown() {
    return m_socket.isOutputShutdown();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#setReuseAddress(boolean)
   */
  @Override
  public void setReuseAddress(final boolean reuse) throws SocketException {
    m_socket.setReuseAddress(reuse);
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getReuseAddress()
   */
  @Override
  public boolean getReuseAddress() throws SocketException {
    return m_socket.getReuseAddress();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#setOOBInline(boolean)
   */
  @Override
  public void setOOBInline(final boolean oobinline) throws SocketException {
    m_socket.setOOBInline(oobinline);
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getOOBInline()
   */
  @Override
  public boolean getOOBInline() throws SocketException {
    return m_socket.getOOBInline();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#setTrafficClass(int)
   */
  @Override
  public void setTrafficClass(final int tc) throws SocketException {
    m_socket.setTrafficClass(tc);
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#getTrafficClass()
   */
  @Override
  public int getTrafficClass() throws SocketException {
    return m_socket.getTrafficClass();
  }

  /*
   * (non-Javadoc)
   * @see java.net.Socket#sendUrgentData(int)
   */
  @Override
  public void sendUrgentData(final int value) throws IOException {
    // Sent as one ordinary byte through the SSL stream. Only the low 8 bits of value are used.
    getOutputStream().write(value);
  }

  /**
   * Perform a raw write on the underlying socket connection
   * 
   * @param data to send
   * @return number of bytes sent
   */
  private int rawWrite(final byte[] data) {
    // Writes are serialised by m_writeLock, which is separate from the read lock, so a read and a
    // write can run at the same time.
    synchronized (m_writeLock) {
      int result = 0;
      if (null != m_rawOutStream) {
        try {
          m_rawOutStream.write(data, 0, data.length);
          m_rawOutStream.flush();
          // The full length is reported only if both write and flush succeed. A null stream or any
          // exception yields 0.
          result = data.length;
        } catch (final Exception ex) {
          Log.e(TAG, "Raw write failed", ex);
        }
      }
      return result;
    }
  }

  /**
   * Perform a raw read on the underlying socket connection.
   * 
   * @param buffer to receive data into
   * @return number of bytes received
   */
  private int rawRead(final byte[] buffer) {
    // Reads are serialised by m_readLock, which is independent of the write lock.
    synchronized (m_readLock) {
      int bytesRead = 0;
      if ((null != m_rawInStream) && (null != buffer)) {
        try {
          // This is InputStream.read: -1 at end of stream, otherwise up to buffer.length bytes. A
          // null stream or buffer, or an exception, gives 0.
          bytesRead = m_rawInStream.read(buffer);
        } catch (Exception ex) {
        }
      }
      return bytesRead;
    }
  }

  /**
   * Debug helper.
   */
  public static void DebugHelper() {
    // Currently no debug helper required.
  }

  /**
   * Native init/destroy/connect functions, implemented in native JNI code.
   */
  private native boolean nativeInit();

  /**
   * Native destroy.
   */
  private native void nativeDestroy();  
  
  /**
   * Ssl connect.
   * 
   * @param jsslReference the jssl reference
   * @param jhostName the jhost name
   * @return true, if successful
   */
  private native boolean sslConnect(String jsslReference, String jhostName);  
  
  /**
   * Ssl write.
   * 
   * @param bytes the bytes
   * @param offset the offset
   * @param length the length
   * @return true, if successful
   */
  private native boolean sslWrite(byte[] bytes, int offset, int length);
  
  /**
   * Ssl read.
   * 
   * @param bytes the bytes
   * @param offset the offset
   * @param length the length
   * @return the int
   */
  private native int sslRead(byte[] bytes, int offset, int length);
  
  /**
   * Ssl skip.
   * 
   * @param byteCount the byte count
   * @return the long
   */
  private native long sslSkip(long byteCount);  
  
  /**
   * Output stream writing through the SSL connection.
   */
  private class OutStream extends OutputStream {

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    @Override
    public void write(final byte[] buffer) throws IOException {
      // A null buffer throws NullPointerException here, before the bounds check.
      write(buffer, 0, buffer.length);
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public synchronized void write(final byte[] buffer, final int byteOffset,
        final int byteCount) throws IOException {
      if (null == buffer) {
        throw new NullPointerException();
      }
      // Ranges outside the buffer are rejected before any native call.
      if ((byteOffset < 0) || (byteOffset > buffer.length) || (byteCount < 0)
          || (byteOffset + byteCount > buffer.length)) {
        throw new IndexOutOfBoundsException();
      }
      // Zero-length writes return without calling sslWrite.
      if (byteCount == 0) {
        return;
      }
      // sslWrite reports only success or failure, and a failure becomes IOException.
      if (!sslWrite(buffer, byteOffset, byteCount)) {
        throw new IOException("Write failed");
      }
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(final int value) throws IOException {
      // Only the low 8 bits of value are written.
      this.write(new byte[] {(byte) value}, 0, 1);
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {}

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException {}    
  }

  /**
   * Input stream reading through the SSL connection.
   */
  private class InStream extends InputStream {

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
      final byte[] byteBuf = new byte[1];
      int result = read(byteBuf, 0, byteBuf.length);
      if (result == 1) {
        // The mask maps to 0..255, so byte 0xFF returns 255, not -1, and -1 keeps its
        // end-of-stream meaning.
        result = byteBuf[0] & 0xFF;
      }
      // Any result other than 1 is returned unchanged.
      return result;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(final byte[] buffer) throws IOException {
      // A null buffer throws NullPointerException here, before the bounds check.
      return read(buffer, 0, buffer.length);
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public synchronized int read(final byte[] buffer, final int byteOffset,
        final int byteCount) throws IOException {
      if (null == buffer) {
        throw new NullPointerException();
      }
      if ((byteOffset < 0) || (byteOffset > buffer.length) || (byteCount < 0)
          || (byteOffset + byteCount > buffer.length)) {
        throw new IndexOutOfBoundsException();
      }
      if (byteCount == 0) {
        return 0;
      }
      // The native count is returned unchanged. Bounds and zero-length cases are handled above.
      return sslRead(buffer, byteOffset, byteCount);
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(final long byteCount) throws IOException {
      // -1 from sslSkip means failure and becomes IOException. Any other value is returned as the
      // number of bytes skipped.
      final long bytesSkipped = sslSkip(byteCount);
      if (bytesSkipped == -1) {
        throw new IOException("Skip failed");
      }
      return bytesSkipped;
    }
    
    /*
     * (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {}    
  }
}
