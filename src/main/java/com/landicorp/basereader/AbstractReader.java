/*
 * Base for a reader that drives one device through CommunicationManager. The public calls to open,
 * close, send, download and cancel only build a Message with a what code and queue it for
 * CommandHandler. CommandHandler runs on the single HandlerThread that init creates, so device
 * work runs one command at a time, in the order queued, off the caller's thread. init must come
 * first, and openDevice picks the device that later commands act on. Open and close outcomes go to
 * listeners on the main looper. Data, errors and connection changes come through ReaderCallback
 * and reach the abstract hooks on new threads.
 */
package com.landicorp.basereader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.device.command.ErrorMessages;
import com.landicorp.device.command.StringResources;
import com.landicorp.reader.util.HexUtil;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.api.CommunicationCallback;
import com.landicorp.robert.comm.api.CommunicationManager;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.config.ConfigStore;
import com.landicorp.robert.comm.config.DeviceConfig;
import com.landicorp.robert.comm.param.CommParameter;
import com.landicorp.robert.comm.util.HexDump;

import java.util.ArrayList;
import java.util.List;

/**
 * This is and abstract base class of reader program.
 */
abstract class AbstractReader {
	// Listeners used to handle reader callbacks.
    protected  Callbacks.VoidListener closeListener;
    /**
     * Read only by the what-6 path: onEvent after a successful exchange, onValue(16) when no
     * device is selected, onValue(18) when exchangeData returns nonzero; each call runs on its own
     * new thread.
     */
    protected  Callbacks.IntListener exchangeListener;
    /**
     * Told the outcome of every open path (what 0, 5, 7): onFirst when openDevice returns 0,
     * onSecond on a nonzero return or when no device is selected; both are posted to the main
     * looper.
     */
    protected Callbacks.ActionPair deviceListener;

    /**
     * Held for subclasses to set and call; of the listener fields, this class itself reads only
     * closeListener, exchangeListener and deviceListener.
     */
    protected Callbacks.AsListener asListener;
    protected Callbacks.AzListener azListener;
    protected Callbacks.ByListener byListener;
    protected Callbacks.DfListener dfListener;
    protected Callbacks.CgListener cgListener;
    protected Callbacks.RListener rListener;
    protected Callbacks.DListener dListener;
    protected Callbacks.CsListener csListener;
    protected Callbacks.CpListener cpListener;
    protected Callbacks.PListener pListener;
    protected Callbacks.AaListener aaListener;
    protected Callbacks.CiListener ciListener;
    protected Callbacks.BsListener bsListener;
    protected Callbacks.ChListener chListener;
    protected Callbacks.GListener gListener;
    protected Callbacks.FListener fListener;
    protected Callbacks.QListener qListener;
    protected Callbacks.AdListener adListener;
    protected Callbacks.CtListener ctListener;
    protected Callbacks.VListener vListener;
    protected Callbacks.AvListener avListener;
    protected Callbacks.CwListener cwListener;
    protected Callbacks.AoListener aoListener;
    protected Callbacks.AjListener ajListener;
    protected Callbacks.AiListener aiListener;
    protected Callbacks.AhListener ahListener;
    protected Callbacks.CfListener cfListener;
    protected Callbacks.AwListener awListener;
    protected Callbacks.AcListener acListener;
    protected Callbacks.AbListener abListener;
    protected Callbacks.MListener mListener;
    protected Callbacks.XListener xListener;
    protected Callbacks.ApListener apListener;
    protected Callbacks.BuListener buListener;
    protected Callbacks.DbListener dbListener;
    protected Callbacks.CnListener cnListener;
    protected Callbacks.BpListener bpListener;
    protected Callbacks.YListener yListener;
    protected Callbacks.BbListener bbListener;
    protected Callbacks.BcListener bcListener;
    protected Callbacks.BaListener baListener;
    protected Callbacks.AlListener alListener;
    protected Callbacks.CListener cListener;
    protected Callbacks.HListener hListener;
    protected Callbacks.CeListener ceListener;
    protected Callbacks.DeListener deListener;
    protected Callbacks.EListener eListener;
    protected Callbacks.CxListener cxListener;
    protected Callbacks.WListener wListener;
    protected Callbacks.BwListener bwListener;
    protected Callbacks.CkListener ckListener;
    protected Callbacks.ClListener clListener;
    protected Callbacks.AkListener akListener;
    protected Callbacks.BoListener boListener;
    protected Callbacks.BmListener bmListener;
    protected Callbacks.BrListener brListener;
    protected Callbacks.BqListener bqListener;
    protected Callbacks.LListener lListener;
    protected Callbacks.BjListener bjListener;
    protected Callbacks.BiListener biListener;
    protected Callbacks.DgListener dgListener;
    protected Callbacks.BeListener beListener;
    protected Callbacks.BfListener bfListener;
    protected Callbacks.BgListener bgListener;
    protected Callbacks.AxListener axListener;
    protected Callbacks.AyListener ayListener;
    protected Callbacks.CcListener ccListener;
    protected Callbacks.BListener bListener;
    protected Callbacks.AfListener afListener;
    protected Callbacks.AListener aListener;
    protected Callbacks.CzListener czListener;
    protected Callbacks.AnListener anListener;
    protected Callbacks.AuListener auListener;
    protected Callbacks.CvListener cvListener;
    protected Callbacks.BhListener bhListener;
    protected Callbacks.BdListener bdListener;
    protected Callbacks.BnListener bnListener;
    protected Callbacks.CaListener caListener;
    protected Callbacks.AmListener amListener;
    protected Callbacks.ZListener zListener;
    protected Callbacks.CjListener cjListener;
    protected Callbacks.ArListener arListener;
    protected Callbacks.AqListener aqListener;
    protected Callbacks.CrListener crListener;
    protected Callbacks.AtListener atListener;
    protected Callbacks.CuListener cuListener;
    protected Callbacks.CyListener cyListener;
    protected Callbacks.OListener oListener;
    protected Callbacks.DcListener dcListener;
    protected Callbacks.DdListener ddListener;
    protected Callbacks.BxListener bxListener;
    protected Callbacks.BvListener bvListener;
    protected Callbacks.CmListener cmListener;
    protected Callbacks.SListener sListener;
    protected Callbacks.CqListener cqListener;
    protected Callbacks.IListener iListener;
    protected Callbacks.JListener jListener;
    protected Callbacks.TListener tListener;
    protected Callbacks.AgListener agListener;
    protected Callbacks.KListener kListener;
    protected Callbacks.BlListener blListener;
    protected Callbacks.BkListener bkListener;

	// Only one thread(workerThread) is used to communicate with device.
	private HandlerThread workerThread = null;
	// The default time-out value in milliseconds used when exchanging data.
	private static int timeoutMillis = 20000;
	/**
	 * Bound to workerThread's looper by init and null before it; closeDeviceWithListener,
	 * openDevice and sendBytes use it without a check, so they need init first, while downloadFile
	 * and cancelExchange skip sending instead.
	 */
	private Handler workHandler = null;
	/**
	 * Posts open and close listener callbacks to the main looper, so those listeners run on the UI
	 * thread.
	 */
	private Handler mainHandler = null;
	/**
	 * Chosen by openDevice when it gets a non-null DeviceInfo; it is then used on the worker
	 * thread by every command, and isConnected reads it from the caller's thread.
	 */
	private CommunicationManager device;
	/**
	 * Passed to openDevice only by the what-7 path, together with readerCallback.
	 */
	private CommParameter deviceConfig;
	/**
	 * Reset to 0 by init; no other code in this class reads or changes it.
	 */
	protected long sessionStart = 0;
	/**
	 * Handed to the device by the what-2 exchange and the duplex opens (what 5 and 7), so incoming
	 * data and device events reach ReaderCallback.
	 */
	private ReaderCallback readerCallback;
	/**
	 * Gates the hex dumps of sent and received frames and the logging of device error codes.
	 */
	protected boolean debugEnabled = true;

	private ConfigStore<DeviceConfig> audioQueue;
	/**
	 * Null until init; used for device search, CommunicationManager.getInstance, StringResources
	 * and the broadcast sent from onDeviceError.
	 */
	private Context context;

	public AbstractReader() {
		super();
	}

	/**
	 * search devices
	 */
	public synchronized void searchDevices(CommunicationManager.DeviceType deviceType,
			boolean includeLocal, boolean isAutoStop, long duration) {
		// Takes the stored context, so a call before init passes null.
		CommunicationManager.searchDevices(deviceType, includeLocal, isAutoStop, duration,
				this.context);
	}

	public synchronized void stopSearch() {
		CommunicationManager.stopSearchDevices();
	}

	// Close the device
	@SuppressWarnings("deprecation")
	public synchronized void closeDeviceWithListener(Callbacks.VoidListener listener) {
		// Kept in the field rather than in the message; the what-1 path reads the field when it
		// runs, so a later call can replace the listener of a close still waiting in the queue.
		this.closeListener = listener;
		Message msg = Message.obtain();
		// What 1 makes CommandHandler close the device and then notify closeListener.
		msg.what = 1;
		workHandler.sendMessage(msg);
	}

	/**
	 * Must be called before performing other operations。
	 */
	@SuppressWarnings("deprecation")
	public synchronized void init(Context context) {
		this.context = context;
		this.workerThread = new HandlerThread(
				"CommunicationWithDeviceThread");
		this.workerThread.start();

		// 初始化，回调函数
		this.readerCallback = new ReaderCallback();

		// getLooper blocks until the started thread has a looper, which is why start() runs first;
		// handleMessage then runs on that thread, not on the caller's.
		this.workHandler = new CommandHandler(this.workerThread.getLooper());
		mainHandler = new Handler(Looper.getMainLooper());

		// Each init clears sessionStart back to 0.
		sessionStart = 0;

		Log.e("AbstractReader", CommunicationManager.getLibVersion());
		// Sets the library's log level to 0.
		CommunicationManager.getLogCtrl().setLogLevel(0);
		StringResources.setContext(context);
		audioQueue = new ConfigStore<DeviceConfig>("audio");
	}

	public synchronized void openDevice(DeviceInfo device,
			Callbacks.ActionPair deviceListener) {
		// Each call replaces the listener that later open results are reported to.
		this.deviceListener = deviceListener;

		Message msg = Message.obtain();
		msg.what = 0;
		// With a null DeviceInfo, this.device keeps its earlier value and msg.obj stays null, so
		// the handler either opens the earlier device with a null identifier or, if none was ever
		// chosen, reports onSecond.
		if (device != null) {
			this.device = CommunicationManager.getInstance(device.getDeviceType(), this.context);
			msg.obj = device.getIdentifier();
		}
		workHandler.sendMessage(msg);
	}

	/**
	 * Only failures while building or queuing the packet land here; they are reported as code 22
	 * on the caller's thread. The send itself finishes later on the worker thread.
	 */
	protected void exchange(PacketSource packet) {
		try {
			exchangeWithTimeout(packet, timeoutMillis);
		} catch (Exception ex) {
			ex.printStackTrace();
			this.onError(22,
					ErrorMessages.getErrorMessage(22));
		}
	}

	/**
	 * Like exchange, but with the caller's timeout, and any exception from packet.read goes back
	 * to the caller.
	 */
	protected void exchangeWithTimeout(PacketSource packet, int timeoutMillis)
			throws Exception {
		sendData(packet.read(), timeoutMillis);
	}

	/**
	 * What 2 carries the bytes as obj and the timeout in arg1; the reply comes back through
	 * readerCallback, not through a return value.
	 */
	@SuppressWarnings("deprecation")
	private void sendBytes(List<Byte> sendData, int timeoutMillis) {
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = sendData;
		msg.arg1 = timeoutMillis;
		this.workHandler.sendMessage(msg);
	}

	/**
	 * What 3 carries the listener as obj and the path in a Bundle under "filepath"; with no device
	 * selected, the handler drops the request and the listener is never called.
	 */
	public void downloadFile(String filePath, DownloadCallback listener) {
		Message msg = Message.obtain();
		msg.what = 3;
		msg.obj = listener;
		Bundle bundle = new Bundle();
		bundle.putString("filepath", filePath);
		msg.setData(bundle);

		if (workHandler != null) {
			workHandler.sendMessage(msg);
		}
	}

	/**
	 * What 4 asks the device to cancel; it takes effect only after commands already queued ahead
	 * of it.
	 */
	public synchronized void cancelExchange() {
		Message msg = Message.obtain();
		msg.what = 4;
		if (workHandler != null) {
			workHandler.sendMessage(msg);
		}
	}

	/**
	 * False until openDevice has chosen a device; after that, the device's own connection state is
	 * returned.
	 */
	public boolean isConnected() {
		if (this.device == null)
			return false;

		return this.device.isConnected();
	}

	/**
	 * The hooks below are called on freshly started threads by ReaderCallback and CommandHandler,
	 * except that exchange calls onError on the caller's thread.
	 */
	protected abstract void onConnected();

	protected abstract void onDisconnected();

	protected abstract void onError(int errCode, String errMessage);

	protected abstract void onDataReceived(byte[] data);

	protected abstract void onRawData(byte[] rawData);

	/**
	 * Handles what codes: 0 open, 1 close, 2 exchange with readerCallback, 3 download, 4 cancel, 5
	 * duplex open, 6 exchange reported to exchangeListener, 7 duplex open with deviceConfig.
	 * Because there is one looper, a slow device call delays every queued command.
	 */
	private class CommandHandler extends Handler {
		public CommandHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.e("AbstractReader", "msg.what = " + msg.what);
			switch (msg.what) {
			case 0:
				if (device == null) {
					// Copied into a final local before posting; the other branches read
					// deviceListener when the Runnable runs, so they see a listener set after the
					// message was handled.
					final Callbacks.ActionPair listener = deviceListener;
					if (listener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onSecond();

							}
						});

					}
					break;
				}
				// A return of 0 is taken as success; any other value is reported as failure.
				if (device.openDevice((String) msg.obj) == 0) {
					if (deviceListener != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								deviceListener.onFirst();

							}
						});
					}
				} else {
					if (deviceListener != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								deviceListener.onSecond();

							}
						});
					}
				}

				break;
			case 1:
				if (device != null) {
					device.closeDevice();
				}
				if (closeListener != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							closeListener.onVoid();
							;
						}
					});
				}
				break;
			case 2:
				int result = 0;
				// The array is built only for the debug log; the List in msg.obj is what goes to
				// the device.
				byte[] bytes = HexDump.toByteArray((List<Byte>) msg.obj);
				if (debugEnabled) {
					Log.d("AbstractReader", "Send Data 2 M35:"
							+ HexUtil.toHexString(bytes, bytes.length));
				}
				if (device == null) {
					// Runs onError on its own thread so a slow subclass handler cannot stall the
					// worker looper.
					new Thread() {
						@Override
						public void run() {
							super.run();
							onError(
									16,
									ErrorMessages
											.getErrorMessage(16));
						}
					}.start();

					break;
				}
				if (device != null) {
					// A nonzero return is reported as code 18; response data arrives later through
					// readerCallback.onReceive.
					result = device.exchangeData((List<Byte>) msg.obj, msg.arg1,
							readerCallback);
					if (result != 0) {
						new Thread() {
							@Override
							public void run() {
								super.run();
								onError(
										18,
										ErrorMessages
												.getErrorMessage(18));
							}
						}.start();

					}
				}

				break;
			case 5:
				if (device == null) {
					if (deviceListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								deviceListener.onSecond();

							}
						});
					}
					break;
				}
				// Same result handling as what 0, but the device is opened in duplex mode with
				// readerCallback registered at open time.
				if (device.openDevice((String) msg.obj, readerCallback,
						CommunicationManager.CommunicationMode.MODE_DUPLEX) == 0) {
					if (deviceListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								deviceListener.onFirst();

							}
						});
					}

				} else {
					if (deviceListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								deviceListener.onSecond();

							}
						});
					}
				}
				break;
			case 7:
				if (device == null) {
					if (deviceListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								deviceListener.onSecond();

							}
						});
					}
					break;
				}
				// Same as what 5, with deviceConfig passed as well.
				if (device.openDevice((String) msg.obj, deviceConfig,
						readerCallback, CommunicationManager.CommunicationMode.MODE_DUPLEX) == 0) {
					if (deviceListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								deviceListener.onFirst();

							}
						});
					}

				} else {
					if (deviceListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								deviceListener.onSecond();

							}
						});
					}
				}
				break;
			case 3:
				String filepath = msg.getData().getString("filepath");
				if (device != null) {
					device.downLoad(filepath, (DownloadCallback) msg.obj);
				}
				break;

			case 6:
				// Unlike what 2, no callback goes to exchangeData, and the outcome goes only to
				// exchangeListener; if exchangeListener is null, nothing is reported.
				byte[] bytes2 = HexDump.toByteArray((List<Byte>) msg.obj);
				if (debugEnabled) {
					Log.d("AbstractReader", "Send Data 2 M35:"
							+ HexUtil.toHexString(bytes2, bytes2.length));
				}

				int result2 = 0;
				if (device == null) {
					if (exchangeListener != null)
						new Thread() {
							@Override
							public void run() {
								super.run();
								exchangeListener
										.onValue(16);
							}
						}.start();
					break;
				}
				if (device != null) {
					result2 = device.exchangeData((List<Byte>) msg.obj, msg.arg1);
					if (result2 == 0) {
						if (exchangeListener != null)
							new Thread() {
								@Override
								public void run() {
									super.run();
									exchangeListener.onEvent();
								}
							}.start();
					} else {
						if (exchangeListener != null)
							new Thread() {
								@Override
								public void run() {
									super.run();
									exchangeListener
											.onValue(18);
								}
							}.start();
					}
				}
				break;
			case 4:
				if (device != null) {
					// Without a selected device, the cancel is ignored.
					device.cancelExchange();
				}
				break;
			}
		}
	}

	/**
	 * Passes each library event to a hook on a new thread, so hooks do not run on the library's
	 * thread; separate threads give no ordering between successive events.
	 */
	private class ReaderCallback implements CommunicationCallback {

		@Override
		public void onReceive(final byte[] data) {
			if (debugEnabled) {
				Log.d("AbstractReader",
						"Recv Data from M35:"
								+ HexUtil.toHexString(data, data.length));
			}
			new Thread() {
				@Override
				public void run() {
					super.run();
					onDataReceived(data);
				}
			}.start();

		}

		@Override
		public void onRawDataReceived(final byte[] data) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					onRawData(data);
				}
			}.start();
		}

		@Override
		public void onDeviceError(final int errCode, final String errMessage) {
			if (debugEnabled) {
				Log.e("arg0==", errCode + "");
			}
			// Codes 20 and 21 also send a broadcast with action com.landicorp.bleBroadcast and
			// extra deviceState=close, and still reach onError below.
			if (errCode == 20 || errCode == 21) {
				Intent intent = new Intent();
				intent.setAction("com.landicorp.bleBroadcast");
				intent.putExtra("deviceState", "close");
				context.sendBroadcast(intent);
			}
			// Codes 12 and 13 end here, so onError never sees them; for example, 20 gives a
			// broadcast plus onError, while 12 gives neither.
			if (errCode == 12 || errCode == 13) {
				return;
			}
			new Thread() {
				@Override
				public void run() {
					super.run();
					onError(errCode, errMessage);
				}
			}.start();
		}

		@Override
		public void onDeviceConnected() {
			new Thread() {
				@Override
				public void run() {
					super.run();
					onConnected();
				}
			}.start();
		}

		@Override
		public void onDeviceDisconnected() {
			new Thread() {
				@Override
				public void run() {
					super.run();
					onDisconnected();
				}
			}.start();
		}
	}

	/**
	 * Boxes each byte into a List<Byte>, the form the queued exchange takes; an empty array still
	 * queues an empty list.
	 */
	protected void sendData(byte[] data, int timeoutMillis) {
		List<Byte> sendData = new ArrayList<Byte>();
		for (int i = 0; i < data.length; i++) {
			sendData.add(data[i]);
		}

		sendBytes(sendData, timeoutMillis);
	}

}
