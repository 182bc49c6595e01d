/*
 * Drives a remote radar over UDP by sending text commands to a configuration port: each command is
 * a verb ("check", "get" or "set") followed by its arguments, each after a single space. check and
 * get then wait up to timeOut ms for one reply datagram, while set only sends. initialize must run
 * first: it opens configSocket, parses "address,configPort,dataPort" from the driver properties,
 * resolves the address and fetches a receiver for the data port from UDPReceiverPool; start then
 * registers this driver with that receiver. Most public getters and setters are thin wrappers that
 * build an argument array and parse the reply as int or float. The three command methods are
 * synchronized, so one caller's request and reply on the shared socket cannot interleave with
 * another's.
 */
package nl.dralevan.wgs.radar.driver;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;

public class RadcanDir extends UDPRadar {

	private String config;

	/**
	 * initialize overwrites this with the third property token, and both initialize and start then
	 * use it to obtain the data receiver from UDPReceiverPool.
	 */
	protected int port = 3200; // for receiving measurement data

	/**
	 * Created in initialize and shared by all command methods; calling any of them earlier
	 * dereferences null.
	 */
	DatagramSocket configSocket = null;

	/**
	 * Receive timeout in milliseconds, set on configSocket before each reply read, so an
	 * unanswered get or check fails after 9 seconds.
	 */
	int timeOut = 9000;

	/**
	 * The constructor copies this into the inherited measurementTypes.
	 */
	private int[] defaultMeasurementTypes = {
		0, 2
	};

	private String name;

	/**
	 * Resolved in initialize from ipAddressName; every command datagram is sent to this address.
	 */
	private InetAddress ipAddress;

	/**
	 * Host name or literal address; the first property token replaces this default.
	 */
	private String ipAddressName = "127.0.0.1";

	/**
	 * Remote port that receives the text commands; the second property token replaces this
	 * default.
	 */
	private int configPort = 3840;

	protected String getSensorType() {
		return "RadcanDir";
	}

	protected String getHardwareVersion() {
		return "RadcanDir1.0";
	}

	public RadcanDir () {
		super();
		measurementTypes = defaultMeasurementTypes;
	}

	public String getProperties() {

		return ipAddressName + ":" + configPort;
	}

	/**
	 * Builds "check" followed by each argument after a single space, so {"Communication"} gives
	 * "check Communication", sends it and then blocks for one reply of at most 8192 bytes. A send
	 * failure is logged and rethrown unchecked. A timeout (SocketTimeoutException is an
	 * InterruptedIOException) and other receive errors are rethrown with generic messages that
	 * drop the original cause.
	 */
	public synchronized String checkRemoteProperty ( String args[] )
	throws InterruptedIOException, IOException {
		String command = "check";

		for (int i = 0; i < args.length; i++) {
			command += " " + args[i];
		}

		DatagramPacket cP = new DatagramPacket(command.getBytes(), command.length(), ipAddress, configPort);
		try {
			configSocket.send(cP);
		} catch (IOException e) {
			Logger.log("RadcanDir: Error sending packet");
			Logger.logError(e);
			throw new RuntimeException("RadcanDir: Error sending packet");
		}

		byte[] buffer = new byte[8192];
		DatagramPacket resultMessage = new DatagramPacket(buffer, buffer.length);

		try {
			// Reapplied before each receive, so a silent radar ends the call after timeOut ms
			// instead of blocking forever.
			configSocket.setSoTimeout(timeOut);
			configSocket.receive(resultMessage);
		} catch (InterruptedIOException e) {
			throw new InterruptedIOException("Communication timeout");
		} catch (IOException e) {
			throw new IOException("Communication error");
		}

		// Decodes only the bytes actually received, using the platform default charset;
		// DatagramSocket truncates a reply longer than the 8192-byte buffer.
		return new String(resultMessage.getData(), 0, resultMessage.getLength());
	}

	/**
	 * Same exchange as checkRemoteProperty but with the "get" verb; every typed getter below goes
	 * through here, e.g. getHeight("r1") sends "get Height r1" and parses the reply with
	 * Integer.parseInt.
	 */
	public synchronized String getRemoteProperty ( String args[] )
	throws InterruptedIOException, IOException {
		String command = "get";

		for (int i = 0; i < args.length; i++) {
			command += " " + args[i];
		}

		DatagramPacket cP = new DatagramPacket(command.getBytes(), command.length(), ipAddress, configPort);
		try {
			configSocket.send(cP);
		} catch (IOException e) {
			Logger.log("RadcanDir: Error sending packet");
			Logger.logError(e);
			throw new RuntimeException("RadcanDir: Error sending packet");
		}

		byte[] buffer = new byte[8192];
		DatagramPacket resultMessage = new DatagramPacket(buffer, buffer.length);

		try {
			configSocket.setSoTimeout(timeOut);
			configSocket.receive(resultMessage);
		} catch (InterruptedIOException e) {
			throw new InterruptedIOException("Communication timeout");
		} catch (IOException e) {
			throw new IOException("Communication error");
		}

		return new String(resultMessage.getData(), 0, resultMessage.getLength());
	}

	/**
	 * Sends a "set" command and reads no reply, so the returned 0 only confirms that the datagram
	 * was handed to the socket; a send failure surfaces as a RuntimeException, not as a return
	 * code.
	 */
	public synchronized int setRemoteProperty ( String args[] ) {
		String command = "set";

		for (int i = 0; i < args.length; i++) {
			command += " " + args[i];
		}

		DatagramPacket cP = new DatagramPacket(command.getBytes(), command.length(), ipAddress, configPort);
		try {
			configSocket.send(cP);
			return 0;
		} catch (IOException e) {
			Logger.log("RadcanDir: Error sending packet");
			Logger.logError(e);
			throw new RuntimeException("RadcanDir: Error sending packet");
		}
	}

	/**
	 * Must run before any command method or start; it opens the command socket, parses the driver
	 * properties and fetches the data receiver.
	 */
	public void initialize ( Configurator props )
	throws ModuleInitialisationError {
		try {
			/* Set up socket */
			try {
				// Bound to a port the system chooses; the command methods read replies from this
				// same socket, so a reply is seen only if it is sent back to that port.
				configSocket = new DatagramSocket();
			} catch (SocketException e) {
				Logger.log("RadcanDir: Socket initialization error");
				Logger.log(e);
				throw new ModuleInitialisationError("RadcanDir: Socket initialization error");
			}
			/* Find right driver properties */
			Logger.log("Radarindex:" + radarIndex);
			// The key carries the inherited radarIndex as a suffix, e.g. index 2 reads
			// RadarDriverProperties2, and RadarID2 likewise supplies remoteName.
			String config = props.getProperty("RadarDriverProperties" + radarIndex);
			Logger.log("Props:" + config);
			remoteName = props.getProperty("RadarID" + radarIndex);
			Logger.log("Name:" + remoteName);
			StringTokenizer t = new StringTokenizer(config, ",");
			// ipAddress,configPort,dataPort
			if (!t.hasMoreTokens()) {
				throw new ModuleInitialisationError("Error initialising RadcanDir: no properties");
			}
			if (!t.hasMoreTokens()) {
				throw new ModuleInitialisationError("Error initialising RadcanDir: not enough properties");
			}

			String temp = t.nextToken();
			Logger.log("config address: " + temp);
			ipAddressName = temp;
			if (!t.hasMoreTokens()) {
				throw new ModuleInitialisationError("Error initialising RadcanDir: not enough properties");
			}

			temp = t.nextToken();
			Logger.log("config port: " + temp);
			// A non-numeric port throws NumberFormatException, which the outer catch logs and
			// reports as the generic parsing error.
			configPort = Integer.parseInt(temp);
			if (!t.hasMoreTokens()) {
				throw new ModuleInitialisationError("Error initialising RadcanDir: not enough properties");
			}

			temp = t.nextToken();
			Logger.log("data out port: " + temp);
			port = Integer.parseInt(temp);
			try {
				// Accepts a host name or a literal IP; a failed lookup is logged and raised as an
				// initialisation error.
				ipAddress = InetAddress.getByName(ipAddressName);
			} catch (Exception e) {
				Logger.log("RadcanDir: Error determining ip address");
				Logger.log(e);
				throw new ModuleInitialisationError("RadcanDir: Error determining ip address");
			}
		} catch (Exception e) {
			Logger.log(e);
			throw new ModuleInitialisationError("Error initialising RadcanDir: error parsing properties");
		}


		Logger.log("Getting UDPReceiver on port: " + port);

		// Receiver for the configured data port; start fetches it from the pool again.
		r = UDPReceiverPool.getInstance().getReceiver(port);


	}

	/**
	 * Sends "get ReflectionDiagram <remoteName>" and scans the ';'-separated reply. A "sensor="
	 * field whose value differs from getRemoteName(remoteName) makes the method return null. The
	 * first "Diag=" field holds two comma-separated rows divided by '!', and these become two dB
	 * curves; without such a diagram the result is null. Each call costs further round trips:
	 * RemoteName for each sensor field, then Sweepsize, MinimumHeight, MaximumHeight and
	 * Threshold.
	 */
	public ReflectionDiagram getReflectionDiagram ( String remoteName )
	throws InterruptedIOException, IOException {
		String rfd = getRemoteProperty(new String[] {
		                                   "ReflectionDiagram",
		                                   remoteName
		                               });

		StringTokenizer t = new StringTokenizer(rfd, ";");
		float[] x1Data = null, x2Data = null;
		float[] y1Data = null, y2Data = null;
		float[][] xData = new float[2][];
		float[][] yData = new float[2][];

		// sensor=..
		while (t.hasMoreTokens()) {
			String str = t.nextToken();
			if (str.startsWith("Diag=")) {
				int ix = str.indexOf('=');
				if (ix >= 0) {
					int ix2 = str.indexOf('!');

					// Requires a non-empty first row before the first '!'; otherwise no arrays are
					// built and the method returns null.
					if (ix2 > ix + 1) {
						int ix3 = str.indexOf('!', ix2 + 1);
						String s1 = str.substring(ix + 1, ix2);
						String s2;

						// The second row runs to the next '!' or to the end of the field; anything
						// after a second '!' is ignored.
						if (ix3 > ix2) {
							s2 = str.substring(ix2 + 1, ix3);
						} else  										// only one row
						{
							s2 = str.substring(ix2 + 1);
						}

						StringTokenizer s1T = new StringTokenizer(s1, ",");
						StringTokenizer s2T = new StringTokenizer(s2, ",");
						int i;
						int size1 = s1T.countTokens();
						int size2 = s2T.countTokens();

						x1Data = new float[size1];
						x2Data = new float[size2];

						int sweepSize = getSweepsize(remoteName);
						// x positions are index * 150 / sweepSize, e.g. a sweepSize of 300 gives a
						// step of 0.5, so x = 0, 0.5, 1.0, ...; both rows use this step.
						float stepSize = 150f / (float) sweepSize;

						i = 0;
						while (i < size1) {
							x1Data[i] = (float) i * stepSize;
							i++;
						}

						i = 0;
						while (i < size2) {
							x2Data[i] = (float) i * stepSize;
							i++;
						}

						y1Data = new float[size1];
						y2Data = new float[size2];
						i = 0;
						while (s1T.hasMoreTokens()) {
							// Converts each linear value to decibels as 10*log10(v): 100 gives 20
							// and 0 gives negative infinity. A non-numeric value throws
							// NumberFormatException out of the method.
							y1Data[i++] = 10f *
							              (float) (
							                  Math.log(
							                      Float.parseFloat(s1T.nextToken()))
							                  / Math
							                  .log(10.0f));
						}
						i = 0;
						while (s2T.hasMoreTokens()) {
							y2Data[i++] = 10f *
							              (float) (
							                  Math.log(
							                      Float.parseFloat(s2T.nextToken()))
							                  / Math
							                  .log(10.0f));
						}
					}
					// Stops at the first Diag field, so a sensor field placed after it is never
					// checked.
					break;
				}
			} else if (str.startsWith("sensor=")) {
				int ix = str.indexOf('=');
				if (ix >= 0) {
					String forRadar = str.substring(ix + 1);
					if (!forRadar.equals(getRemoteName(remoteName))) {
						Logger.log("rfd for radar: " + forRadar);
						Logger.log("needed: "
						           + getRemoteName(remoteName));
						return null;
					}
				}
			}

		}

		yData[0] = y1Data;
		yData[1] = y2Data;
		xData[0] = x1Data;
		xData[1] = x2Data;

		// The Diag branch assigns all four arrays together, so this holds exactly when a Diag
		// field with a first row was parsed. The window limits and threshold come from three
		// further requests, and the threshold is passed on as received, without a dB conversion.
		if (!((yData[0] == null) | (yData[1] == null)) &&
		        !((xData[0] == null) | (xData[1] == null))) {
			float windowMin = getMinDistance(remoteName);
			float windowMax = getMaxDistance(remoteName);
			float threshold = getMinSignal(remoteName);
			return new ReflectionDiagramRadcanDir(getRemoteName(remoteName), xData, yData, windowMin, windowMax,
			                                      threshold);
		}
		return null;
	}

	public String checkCommunication()
	throws InterruptedIOException, IOException {

		return checkRemoteProperty(new String[] {
		                               "Communication"
		                           });
	}

	public String getOutputAddress()
	throws InterruptedIOException, IOException {
		return getRemoteProperty(new String[] {
		                             "OutAddress"
		                         });
	}

	public int getOutputPort()
	throws InterruptedIOException, IOException {
		// A reply that is not a plain integer, such as an error text, throws
		// NumberFormatException.
		return Integer.parseInt(getRemoteProperty(new String[] {
		                            "OutPort"
		                        }));
	}

	public int getOrientation()
	throws InterruptedIOException, IOException {
		return Integer.parseInt(getRemoteProperty(new String[] {
		                            "Orientation"
		                        }));
	}

	public int setOrientation ( int compass )
	throws InterruptedIOException, IOException {
		// The compass value is sent as decimal text; like every setter, this awaits no reply.
		return setRemoteProperty(new String[] {
		                             "Orientation", compass + ""
		                         });
	}

	public String getConfPort ( String remoteName )
	throws InterruptedIOException, IOException {
		return getRemoteProperty(new String[] {
		                             "ConfPort",
		                             remoteName
		                         });
	}

	public String getAddress ( String remoteName )
	throws InterruptedIOException, IOException {
		return getRemoteProperty(new String[] {
		                             "Address",
		                             remoteName
		                         });
	}

	public String getRemoteName ( String remoteName )
	throws InterruptedIOException, IOException {
		return getRemoteProperty(new String[] {
		                             "RemoteName",
		                             remoteName
		                         });
	}

	public int setRemoteName ( String remoteName, String name )
	throws InterruptedIOException, IOException {
		return setRemoteProperty(new String[] {
		                             "RemoteName",
		                             remoteName,
		                             name
		                         });
	}

	public String getVersion ( String remoteName )
	throws InterruptedIOException, IOException {
		return getRemoteProperty(new String[] {
		                             "Version",
		                             remoteName
		                         });
	}

	public int getHeight ( String remoteName )
	throws InterruptedIOException, IOException {
		return Integer.parseInt(getRemoteProperty(new String[] {
		                            "Height",
		                            remoteName
		                        }));
	}

	public int setHeight ( String remoteName, int height )
	throws InterruptedIOException, IOException {
		return setRemoteProperty(new String[] {
		                             "Height",
		                             remoteName,
		                             height + ""
		                         });
	}

	public int getAngle ( String remoteName )
	throws InterruptedIOException, IOException {
		return Integer.parseInt(getRemoteProperty(new String[] {
		                            "Angle",
		                            remoteName
		                        }));
	}

	public int setAngle ( String remoteName, int degrees )
	throws InterruptedIOException, IOException {
		return setRemoteProperty(new String[] {
		                             "Angle",
		                             remoteName,
		                             degrees + ""
		                         });
	}

	public int getDistance ( String remoteName )
	throws InterruptedIOException, IOException {
		return Integer.parseInt(getRemoteProperty(new String[] {
		                            "Distance",
		                            remoteName
		                        }));
	}

	public int setDistance ( String remoteName, int dist )
	throws InterruptedIOException, IOException {
		return setRemoteProperty(new String[] {
		                             "Distance",
		                             remoteName,
		                             dist + ""
		                         });
	}

	public String getHeaveSource()
	throws InterruptedIOException, IOException {
		return getRemoteProperty(new String[] {
		                             "HeaveSource"
		                         });
	}

	public int setHeaveSource ( String heave )
	throws InterruptedIOException, IOException {
		return setRemoteProperty(new String[] {
		                             "HeaveSource", heave
		                         });
	}

	public int setOrder ( String name, String string1, String string2 )
	throws InterruptedIOException, IOException {
		return setRemoteProperty(new String[] {
		                             "Order",
		                             name,
		                             string1,
		                             string2
		                         });
	}

	/**
	 * Reads the remote MinimumHeight value; getReflectionDiagram uses it as the lower edge of the
	 * filter window.
	 */
	public float getMinDistance ( String remoteName )
	throws InterruptedIOException, IOException {
		return Float.parseFloat(getRemoteProperty(new String[] {
		                            "MinimumHeight",
		                            remoteName
		                        }));
	}

	public int setMinDistance ( String remoteName, int i )
	throws InterruptedIOException, IOException {
		return setRemoteProperty(new String[] {
		                             "MinimumHeight",
		                             remoteName,
		                             i + ""
		                         });
	}

	public float getMaxDistance ( String remoteName )
	throws InterruptedIOException, IOException {
		return Float.parseFloat(getRemoteProperty(new String[] {
		                            "MaximumHeight",
		                            remoteName
		                        }));
	}

	public int setMaxDistance ( String remoteName, int i )
	throws InterruptedIOException, IOException {
		return setRemoteProperty(new String[] {
		                             "MaximumHeight",
		                             remoteName,
		                             i + ""
		                         });
	}

	/**
	 * Reads the remote Threshold value; getReflectionDiagram passes it unchanged as the filter
	 * threshold.
	 */
	public float getMinSignal ( String remoteName )
	throws InterruptedIOException, IOException {
		return Float.parseFloat(getRemoteProperty(new String[] {
		                            "Threshold",
		                            remoteName
		                        }));
	}

	public int setMinSignal ( String remoteName, int i )
	throws InterruptedIOException, IOException {
		return setRemoteProperty(new String[] {
		                             "Threshold",
		                             remoteName, i + ""
		                         });
	}

	public int setRadarOffset ( String remoteName, float offset )
	throws InterruptedIOException, IOException {
		return setRemoteProperty(new String[] {
		                             "RadarOffset",
		                             remoteName,
		                             Float.toString(offset)
		                         });
	}

	public float getRadarOffset ( String remoteName )
	throws InterruptedIOException, IOException {
		// The same get request is sent twice: the first reply is only printed to standard output
		// and the second is parsed, so the two replies may differ and the timeout can apply twice.
		String[] args = new String[] {
			"RadarOffset",
			remoteName
		};
		System.out.println("RadcanDir.java radar offset = " + getRemoteProperty(args));
		return Float.parseFloat(getRemoteProperty(args));
	}

	public int getSweepsize ( String remoteName )
	throws InterruptedIOException, IOException {
		return Integer.parseInt(getRemoteProperty(new String[] {
		                            "Sweepsize",
		                            remoteName
		                        }));
	}

	public int writeRemoteConfig ( String remoteName ) {
		// Like every setter, returns 0 once the datagram is sent and throws RuntimeException if
		// sending fails.
		return setRemoteProperty(new String[] {
		                             "WriteConfig",
		                             remoteName
		                         });
	}

	public int resetRemoteRadar ( String remoteName ) {
		return setRemoteProperty(new String[] {
		                             "Reset",
		                             remoteName
		                         });
	}

	/**
	 * Call after initialize so that port holds the configured data port; this registers the driver
	 * with that port's receiver so that incoming datagrams reach it.
	 */
	public void start() {
		r =  UDPReceiverPool.getInstance().getReceiver(port);
		Logger.log("Starting radar: " + port + "," + radarIndex);
		Logger.log("              : " + r);
		r.addUDPListener(this);
	}
}
