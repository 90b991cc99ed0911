/*
 * Drives a request/reply link with a device over the wired headset jack: commands are packed into
 * sub-frames, played as sound by a play thread, and replies come back as frames from a decode
 * thread. open() builds the device and starts the play, decode, listen, send and receive threads.
 * send() and its wrappers post a command to SendHandler, which plays each sub-frame and blocks on
 * notifyQueue until RecvThread puts a matching reply there, resending on timeout or mismatch.
 * RecvThread also acknowledges incoming data frames and forwards data, message and error events to
 * ListenHandler, which calls the CommListener on its own thread. The music volume is saved at
 * open, raised to maximum before each play and restored at close.
 */
package com.landicorp.robert.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.device.Device;
import com.landicorp.robert.comm.device.DeviceConfig;
import com.landicorp.robert.comm.device.DeviceFactory;
import com.landicorp.robert.comm.protocol.DecodeThread;
import com.landicorp.robert.comm.protocol.Frame;
import com.landicorp.robert.comm.protocol.FrameBuilder;
import com.landicorp.robert.comm.protocol.FrameCursor;
import com.landicorp.robert.comm.protocol.FrameDecoder;
import com.landicorp.robert.comm.protocol.FramePacker;
import com.landicorp.robert.comm.protocol.LooperHandler;
import com.landicorp.robert.comm.protocol.NotifyQueue;
import com.landicorp.robert.comm.protocol.PlayThread;
import com.landicorp.robert.comm.util.HexDump;

public class CommController {
	/**
	 * Callbacks run on the listen thread and only while the controller is open; every byte[]
	 * argument is non-null, because ListenHandler turns a null payload into an empty array.
	 */
	public interface CommListener {
		void onSend(byte command);

		void onParameter(byte[] parameters);

		void onData(byte[] data);

		void onCancel(byte[] data);

		void onShutDown(byte[] data);

		void onMessage(byte[] data);

		void onError(int errorCode, String errorMsg);

		void onDevicePlugged();

		void onDeviceUnplugged();
	}

	private static final String LOG_FILE = "I-CCommController.txt";

	/**
	 * Written only inside synchronized(lock), and ListenHandler reads it there too, so after
	 * stopThreads nulls it no further callback is made.
	 */
	protected CommListener listener = null;
	protected Context context = null;
	protected AudioManager audioManager = null;
	protected Handler listenHandler = null;
	protected HandlerThread listenThread = null;

	protected PlayThread playThread = null;
	protected DecodeThread decodeThread = null;

	protected Device device = null;
	protected Handler playEventHandler = null;

	/**
	 * Set only by open() and close(); ListenHandler drops every event while it is false, including
	 * events raised during a failed open.
	 */
	protected boolean opened = false;
	protected HandlerThread sendThread = null;
	protected SendHandler sendHandler = null;
	protected RecvThread recvThread = null;

	/**
	 * Hand-off from RecvThread and the shutdown paths to SendHandler: decoded frames and REQ_EXIT
	 * markers go in, and SendHandler takes one per attempt with a timeout. Created once in the
	 * constructor, so it outlives close and reopen.
	 */
	protected NotifyQueue<HandoutNotify> notifyQueue = null;
	protected Object lock = new Object();
	protected int savedVolume=0;
	/**
	 * Sets the music stream to val, then, if the read-back differs, steps it with one ADJUST_RAISE
	 * or ADJUST_LOWER per level of difference; e.g. target 15 with read-back 12 gives three
	 * raises. A level that is still wrong is only logged. Does nothing if audioManager is null or
	 * the volume is already val.
	 */
	private void setMediaVolume(int val) {
		if (audioManager != null) {
			if (val == audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
				return;
			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
				int oldval = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (oldval != val) {
					int c = Math.abs(oldval-val);
					int flag = (oldval < val)? AudioManager.ADJUST_RAISE:AudioManager.ADJUST_LOWER;
					for (int i = 0; i < c; i++) {
						audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, flag, 0);
					}
				}
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != val) {
					CommLog.getInstance().log(LOG_FILE, "setMediaStreamVolumn fail." + val);
				}
			}
		}
	}
	/**
	 * One reply or control event passed through notifyQueue: kind is one of the REQ_ constants,
	 * command and seq come from the decoded frame (-1 for exit markers) and data is the decoded
	 * payload.
	 */
	protected class HandoutNotify{
		public static final int REQ_SUCC = 0;
		public static final int REQ_WRITE_FAIL = 1;
		public static final int REQ_EXIT = 3;

		private int seq = 0;
		private int command = 0;
		private int kind = 3;
		private byte[] data = null;

		public HandoutNotify(int k, int c, int s, byte[] d) {
			kind = k;
			command = c;
			seq = s;
			data = d;
		}

		public int getSeq() {
			return seq;
		}

		public byte[] getData() {
			return data;
		}

		public int getKind() {
			return kind;
		}

		public int getCommand() {
			return command;
		}
	}
	public CommController() {
		notifyQueue = new NotifyQueue<HandoutNotify>();
	}

	/**
	 * Called before every play attempt in SendHandler, not only once at open.
	 */
	protected void setMaxVolume() {
		if (audioManager != null) {
			int value = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			setMediaVolume(value);
			CommLog.getInstance().log(LOG_FILE, "initSysMediaVolumn complete.");
		}
	}

	/**
	 * Records the level that restoreVolume puts back when stopThreads runs.
	 */
	protected void saveVolume(){
		if (audioManager != null) {
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
	}
	protected void restoreVolume(){
		if (audioManager != null) {
			setMediaVolume(savedVolume);
		}
	}
	/**
	 * Fills every thread and handler field that the handlers and stopThreads rely on, so it must
	 * run before any send. Volume is saved before anything plays, and all threads are daemon.
	 * Returns 0, or -6 if the play thread is not ready, else -5 if the decode thread is not; the
	 * threads stay running either way and open() stops them on failure.
	 */
	protected int startThreads(DeviceConfig config, Context cx, CommListener lsn) {
		int retCode = 0;
		context = cx;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		saveVolume();
		synchronized (lock) {
			listener = lsn;
		}
		device = DeviceFactory.create(config);
		// Play and record events are handled on the main thread's looper, not on any thread
		// created here.
		playEventHandler = new PlayEventHandler(Looper.getMainLooper());
		device.setEventHandler(playEventHandler);
		playThread = device.getPlayThread();
		decodeThread = device.getDecodeThread();
		playThread.setDaemon(true);
		decodeThread.setDaemon(true);

		listenThread = new HandlerThread("Robert.CCommController.ListenThread");
		listenThread.setDaemon(true);
		listenThread.start();
		listenHandler = new ListenHandler(listenThread.getLooper());

		sendThread = new HandlerThread("Robert.CCommController.SendThread");
		sendThread.setDaemon(true);
		sendThread.start();
		sendHandler = new SendHandler(sendThread.getLooper());
		android.os.Process.setThreadPriority(sendThread.getThreadId(), android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		// RecvThread starts only after listenHandler exists, since its loop posts to it, and after
		// playThread is set, since its acks play through it.
		recvThread = new RecvThread();
		recvThread.setDaemon(true);
		recvThread.start();

		playThread.prepare();
		playThread.start();
		decodeThread.start();

		if (!playThread.isReady()) {
			// audio play thread init error
			retCode = -6;
		} else if (!decodeThread.isReady()) {
			// decode thread init error
			retCode = -5;
		}

		return retCode;
	}

	/**
	 * Tears down in a fixed order: decode thread, then the send thread, then RecvThread, then the
	 * play thread, and last the listen looper. Each join waits at most 10 seconds and an interrupt
	 * is only printed. Every thread is null-checked, so this also runs after a partial start from
	 * open().
	 */
	protected void stopThreads() {
		if (decodeThread != null) {
			CommLog.getInstance().log(LOG_FILE, "ready release decodeThread");
			decodeThread.release();
			try {
				decodeThread.join(10 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (sendThread != null) {
			CommLog.getInstance().log(LOG_FILE, "ready release sendThread");
			// Quitting the looper drops queued send requests; quit2 then interrupts the thread and
			// puts REQ_EXIT so a SendHandler blocked in notifyQueue.take returns.
			sendHandler.getLooper().quit();
			sendHandler.quit2();
			try {
				sendThread.join(10 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (recvThread != null) {
			CommLog.getInstance().log(LOG_FILE, "ready release recvThread");
			recvThread.quit();
			try {
				recvThread.join(10 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (playThread != null) {
			CommLog.getInstance().log(LOG_FILE, "ready release playThread");
			playThread.stopPlayback();
			playThread.release();
			try {
				playThread.join(10 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (listenThread != null) {
			CommLog.getInstance().log(LOG_FILE, "ready release listenThread");
			listenThread.getLooper().quit();
		}
		playThread = null;
		decodeThread = null;
		sendHandler = null;
		sendThread = null;
		recvThread = null;
		restoreVolume();
		context = null;

		CommLog.getInstance().log(LOG_FILE, "ready wait listenThread quit");
		// With the listener null, any listen message still handled after this returns without
		// calling back.
		synchronized (lock) {
			listener = null;
		}
		CommLog.getInstance().log(LOG_FILE, "release complete.");
	}

	/**
	 * A wired headset counts as the device; returns false while audioManager has not been set by
	 * startThreads.
	 */
	protected boolean isDevicePresent() {
		CommLog.getInstance().log(LOG_FILE, "checkDeviceExist");
		if (audioManager != null) {
			return audioManager.isWiredHeadsetOn();
		}
		return false;
	}

	/**
	 * Receive loop: blocks on decodeThread.takeFrame, decodes each frame, queues successful ones
	 * for SendHandler and routes them to the listener. It keeps one FrameBuilder for decoding and
	 * a second for packing acks, separate from SendHandler's builder.
	 */
	protected class RecvThread extends Thread {
		protected boolean exiting = false;
		protected FrameBuilder decodeBuilder = new FrameBuilder();
		protected FrameBuilder sendBuilder = new FrameBuilder();

		/**
		 * Each builder is used through two views: the decoder or packer does the work, the cursor
		 * holds the sequence and sub-frame settings.
		 */
		protected FrameDecoder decoder = decodeBuilder;
		protected FrameCursor decoderCursor = decodeBuilder;
		protected FramePacker packer = sendBuilder;
		protected FrameCursor packerCursor = sendBuilder;

		public RecvThread() {

		}

		/**
		 * The interrupt lets a blocked takeFrame return; the loop tests exiting only after each
		 * take.
		 */
		public void quit() {
			exiting = true;
			interrupt();
		}

		@Override
		public void run() {
			super.run();
			decodeThread.reset();
			do {
				byte[] frame = decodeThread.takeFrame(0L);
				if (null != frame) {
					Frame fm = new Frame(frame);
					int r = decoder.decode(fm);

					byte command = fm.getCommand();
					short seq = fm.getSequence();
					fm.getLength();
					fm.getChecksum();

					// A result of 0 means a whole frame decoded; its data is queued before any
					// routing so a waiting SendHandler sees it whatever the command.
					if (r == 0) {
						byte[] data = decoder.getData();
						CommLog.getInstance().log(LOG_FILE, "RecvThread - FRAME_SUCCESS - " + command);

						notifyQueue.put(new HandoutNotify(HandoutNotify.REQ_SUCC, command, seq, data));

						// 77 = message frame, 68 = data frame (acknowledged with 65)
						if (command == 77) {
							listenHandler.obtainMessage(ListenHandler.MSG_ON_MESSAGE, data).sendToTarget();
						} else if (command == 68) {
							// Data frames are acknowledged at once from this thread with sequence
							// seq + 1, e.g. a data frame with sequence 10 gets ACK 11; the short
							// cast wraps 32767 to -32768.
							sendAck((byte) 65, (short)(seq + 1), null);
							listenHandler.obtainMessage(ListenHandler.MSG_ON_DATA, data).sendToTarget();
						} else {
							CommLog.getInstance().log(LOG_FILE, "RecvThread - FRAME_SUCCESS - ??? " + command);
						}
					} else if ( (-10 == r)
							|| (-11 == r)) {
						// frame not complete yet or repeated
						CommLog.getInstance().log(LOG_FILE, "RecvThread - FRAME_NOT_OVER or REPEAT " + r );
						// These data frames are still acknowledged with seq + 1, like complete
						// ones, but nothing is queued or forwarded.
						if (fm.getCommand() == 68) {
							sendAck((byte) 65, (short)(seq + 1), null);
						}
					} else {
						// Any other result is a decode failure: data frames get a NAK (78) with
						// seq + 1, and the listener gets error -11 for every failed frame whatever
						// its command.
						CommLog.getInstance().log(LOG_FILE, "RecvThread - FRAME_FAIL " + r + " and SEND NAK " + (seq+1));
						if (fm.getCommand() == 68) {
							sendAck((byte) 78, (short)(seq + 1), null);
						}
						listenHandler.obtainMessage(ListenHandler.MSG_ON_ERROR, -11, 0,
								"Unpack data failure.").sendToTarget();
					}
				}
			} while (!exiting);

			// The exit marker wakes a SendHandler still waiting for a reply.
			notifyQueue.put(new HandoutNotify(HandoutNotify.REQ_EXIT, -1, -1, null));

		}

		/**
		 * Packs command and data starting at seq and hands each sub-frame's bytes straight to
		 * playThread.playFrame; unlike SendHandler it does not wait for a reply or retry. Runs on
		 * RecvThread.
		 */
		private void sendAck(byte command, short seq, byte[] data) {
			CommLog.getInstance().log(LOG_FILE, "RecvThread SendDataWithoutACK [" + command + "][" + seq + "]");
			packerCursor.reset();
			packerCursor.setSubFrameLength(device.getSubFrameLength());
			packerCursor.setSequence(seq);

			int frmCnt = packer.pack(command, data);
			for (int i = 0; i < frmCnt; i++) {
				Frame fm = packer.getFrame(i);
				byte[] sub_frame = fm.toBytes();
				playThread.playFrame(sub_frame);
			}
		}
	}

	/**
	 * Runs on the main looper with events from the device; only play init failure (-4) and record
	 * init failure (-2) reach the listener, as errors -6 and -5, while write complete and write
	 * fail are only logged.
	 */
	protected class PlayEventHandler extends LooperHandler {
		public PlayEventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case -1: // play write failed
					CommLog.getInstance().log(LOG_FILE, "CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
					if (msg.arg1 != -1) {
						switch (msg.arg1) {
							case 65:
							case 78:
								break;
							default:
								break;
						}
					}
					break;
				case 0: // play write complete
					CommLog.getInstance().log(LOG_FILE, "CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");
					if (msg.arg1 == -1) {
					} else if (msg.arg1 == 65 || msg.arg1 == 78) {
					} else {
						CommLog.getInstance().log(LOG_FILE, "EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
					}
					break;
				case -4: // play init failed
					CommLog.getInstance().log(LOG_FILE, "CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:Initial or start AudioTrack occur error.");
					listenHandler.obtainMessage(ListenHandler.MSG_ON_ERROR, -6, 0,
							"Initial or start AudioTrack occur error." ).sendToTarget();
					break;
				case -2: // record init failed
					CommLog.getInstance().log(LOG_FILE, "CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:Initial or start AudioRecord occur error.");
					listenHandler.obtainMessage(ListenHandler.MSG_ON_ERROR, -5, 0,
							"Initial or start AudioRecord occur error." ).sendToTarget();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs on the listen thread and turns MSG_ON_ codes into CommListener calls. The listener is
	 * copied under lock and called outside it, so lock is not held while a callback runs.
	 */
	protected class ListenHandler extends Handler{
		public static final int MSG_ON_SEND = 0;
		public static final int MSG_ON_PARAMETER  = 1;
		public static final int MSG_ON_DATA = 2;
		public static final int MSG_ON_CANCEL = 3;
		public static final int MSG_ON_SHUTDOWN = 4;
		public static final int MSG_ON_MESSAGE = 5;
		public static final int MSG_ON_ERROR = 6;
		public static final int MSG_ON_PLUGIN   = 7;
		public static final int MSG_ON_PLUGOUT   = 8;

		public ListenHandler(Looper lp) {
			super(lp);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CommListener cb = null;
			synchronized (lock) {
				if (null ==listener || !opened) {
					return;
				}
				cb = listener;
			}
			if (null == cb) {
				return;
			}
			switch (msg.what) {
				case MSG_ON_SEND: {
					CommLog.getInstance().log(LOG_FILE, "ListenCallback - onSend - ");
					cb.onSend((byte)msg.arg1);
				}
				break;
				case MSG_ON_PARAMETER: {
					byte[] b = new byte[0];
					// A null payload becomes an empty array; the data, cancel, shutdown and
					// message cases do the same.
					if (msg.obj != null) {
						b = (byte[])msg.obj;
					}
					CommLog.getInstance().log(LOG_FILE, "ListenCallback - onParameter - " + b.length + " " + b);
					cb.onParameter(b);
				}
				break;
				case MSG_ON_DATA: {
					byte[] b = new byte[0];
					if (msg.obj != null) {
						b = (byte[])msg.obj;
					}
					CommLog.getInstance().log(LOG_FILE, "ListenCallback - onData - " + b.length + " " + b);
					cb.onData(b);
				}
				break;
				case MSG_ON_CANCEL: {
					byte[] b = new byte[0];
					if (msg.obj != null) {
						b = (byte[])msg.obj;
					}
					CommLog.getInstance().log(LOG_FILE, "ListenCallback - onCancel - " + b.length + " " + b);
					cb.onCancel(b);
				}
				break;
				case MSG_ON_SHUTDOWN: {
					byte[] b = new byte[0];
					if (msg.obj != null) {
						b = (byte[])msg.obj;
					}
					CommLog.getInstance().log(LOG_FILE, "ListenCallback - onShutDown - " + b.length + " " + b);
					cb.onShutDown(b);
				}
				break;
				case MSG_ON_MESSAGE: {
					byte[] b = new byte[0];
					if (msg.obj != null) {
						b = (byte[])msg.obj;
					}
					CommLog.getInstance().log(LOG_FILE, "ListenCallback - onMessage - " + b.length + " " + b);
					cb.onMessage(b);
				}
				break;
				case MSG_ON_ERROR: {
					// arg1 is the error code: -1 to -3 from SendHandler, -5 or -6 from
					// PlayEventHandler, -11 from RecvThread.
					String errorMsg = "Unknow error.";
					if (msg.obj != null) {
						errorMsg = (String)msg.obj;
					}
					CommLog.getInstance().log(LOG_FILE, "ListenCallback - onError - " + errorMsg);
					cb.onError(msg.arg1, errorMsg);
					break;
				}
				case MSG_ON_PLUGIN: {
					CommLog.getInstance().log(LOG_FILE, "ListenCallback - devicePlugged");
					cb.onDevicePlugged();
					break;
				}
				case MSG_ON_PLUGOUT: {
					CommLog.getInstance().log(LOG_FILE, "ListenCallback - deviceUnplugged");
					cb.onDeviceUnplugged();
					break;
				}
			}
		}
	}

	/**
	 * Runs on the send thread and handles one command at a time, so only one exchange waits on
	 * notifyQueue at once. It owns its own FrameBuilder and the outgoing sequence counter.
	 */
	protected class SendHandler extends Handler {
		private boolean exiting = false;
		private short sequence = 0;
		/**
		 * Counts resends after the first play, so each sub-frame is played at most four times.
		 */
		private int maxResends = 3;
		private FrameBuilder builder = new FrameBuilder();
		private FramePacker packer = builder;
		private FrameCursor cursor = builder;
		public SendHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Sets the flag, interrupts the looper thread and puts an exit marker so a pending
		 * notifyQueue.take returns.
		 */
		public void quit2() {
			exiting = true;
			this.getLooper().getThread().interrupt();
			notifyQueue.put(new HandoutNotify(HandoutNotify.REQ_EXIT, -1, -1, null));
			CommLog.getInstance().log(LOG_FILE, "curThreadID = " + getLooper().getThread().getId() + " name:" + getLooper().getThread().getName());
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// After quit2, every message still delivered is dropped.
			if (exiting) {
				CommLog.getInstance().log(LOG_FILE, "SendHandler - mExit is true,return and loss all msgs");
				return;
			}
			boolean canSend = true;
			byte[] data = (byte[])msg.obj;
			byte[] response = null;
			switch (msg.what) {
				// Only these four command codes are sent; any other code posted here is ignored.
				case 67:
				case 68:
				case 80:
				case 83:

					byte command;
					command = (byte)msg.what;

					cursor.reset();
					cursor.setSubFrameLength(device.getSubFrameLength());
					cursor.setSequence(sequence);
					int frmCnt = packer.pack(command, data);
					// The next message starts 8 past the sequence the cursor reports after
					// packing, e.g. 3 gives 11; the short cast wraps on overflow.
					sequence = (short)(cursor.getSequence() + 8);
					// The check comes after packing, so the sequence still advances when the
					// headset is missing; the send then ends with no listener callback.
					if (!isDevicePresent()) {
						canSend = false;
						CommLog.getInstance().log(LOG_FILE, "SendHandler - Ready send but isDevicePresent = false,return");
						break;
					}

					CommLog.getInstance().log(LOG_FILE, "ready clear NotifyQueue.");
					// Stale replies, and any exit marker left by cancelPending when nothing was
					// waiting, are dropped so they cannot answer this exchange.
					notifyQueue.clear();
					CommLog.getInstance().log(LOG_FILE, "clear NotifyQueue complete.");

					for (int i = 0; i < frmCnt; i++) {
						// Each sub-frame is encoded once and the same sound is replayed on every
						// attempt; the reply wait is the sound's duration plus 2000.
						short[] sub_sound = playThread.encode(packer.getFrame(i).toBytes());
						int subSoundDuration = playThread.getDuration(sub_sound);
						int maxWaitTime = subSoundDuration + 2000;
						CommLog.getInstance().log(LOG_FILE, "SendHandler - sub frame data [" + i + "]:" + HexDump.toHexString(packer.getFrame(i).toBytes(), true));
						// tryCnt counts failed attempts; the loop leaves only by break.
						for(int tryCnt = 0; ; ) {

							setMaxVolume();

							if (!isDevicePresent()) {
								canSend = false;
								CommLog.getInstance().log(LOG_FILE, "SendHandler - Sending but isDevicePresent = false,return");
								break;
							}
							CommLog.getInstance().log(LOG_FILE, "ready play [" + i + "]" + packer.getFrame(i));
							playThread.playSound(sub_sound, command, packer.getFrame(i).getSequence());
							CommLog.getInstance().log(LOG_FILE, "play ok to queue");

							HandoutNotify notify = null;
							// ACK (65) and NAK (78) frames expect no reply
							if ((msg.what != 65) && (msg.what != 78)) {
								// A null result is treated as a timeout.
								notify = notifyQueue.take(maxWaitTime);
								if (exiting) {
									CommLog.getInstance().log(LOG_FILE, "SendHandler - mExit is true,return");
									canSend = false;
									break;
								}

								if (null != notify) {
									if (notify.getKind() == HandoutNotify.REQ_EXIT) {
										CommLog.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.REQ_EXIT");
										canSend = false;
										break;
									}
									if (notify.getKind() == HandoutNotify.REQ_SUCC) {
										// A data sub-frame is accepted only by an ACK whose
										// sequence is its own plus one, e.g. sub-frame 20 needs
										// ACK 21.
										if(( (msg.what == 68) && (notify.getCommand() == 65) && (notify.getSeq() == (short) (packer.getFrame(i).getSequence() + 1)) )
												== true) {
											CommLog.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.REQ_SUCC recv ACK");
											break;
										} else if (( (msg.what != 68) && (msg.what == notify.getCommand()) ) == true) {
											response = notify.getData();
											CommLog.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.REQ_SUCC recv " + msg.what);
											break;
										} else if (( (msg.what == 68) && ((notify.getCommand() == 68) || (notify.getCommand() == 77)) ) == true) {
											if ((frmCnt - i) <= 1) {
												CommLog.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.REQ_SUCC recv D/M " + notify.getCommand());
												break;
											}
										}

									} else if (notify.getKind() == HandoutNotify.REQ_WRITE_FAIL) {
										listenHandler.obtainMessage(ListenHandler.MSG_ON_ERROR,
												-3, 0, "AudioTrack write data fail.").
												sendToTarget();
										CommLog.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.REQ_WRITE_FAIL");
										canSend = false;
										break;
									} else {
										CommLog.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.FAIL");
									}
								} else {
									if(exiting) {
										CommLog.getInstance().log(LOG_FILE, "SendHandler - mHandoutNotifyQueue.decrease null but mExit = true");
										canSend = false;
										break;
									} else {
										CommLog.getInstance().log(LOG_FILE, "SendHandler - mHandoutNotifyQueue.decrease null but mExit = false");
									}
								}
								// tryCnt 1 to 3 leads to a resend; the fourth failure reports -2
								// if the last wait timed out or -1 if the last reply did not
								// match.
								if (++tryCnt > maxResends) {
									if (null == notify) {
										CommLog.getInstance().log(LOG_FILE, "SendHandler - resend max times - timeout");
										listenHandler.obtainMessage(ListenHandler.MSG_ON_ERROR,
												-2, 0,
												"Wait ack of sended sub data timeout.").
												sendToTarget();
									} else {
										CommLog.getInstance().log(LOG_FILE, "SendHandler - resend max times - ACK ERROR");
										listenHandler.obtainMessage(ListenHandler.MSG_ON_ERROR,
												-1, 0,
												"Deal with ACK of sended sub data wrong.").
												sendToTarget();
									}
									canSend = false;
									break;
								}
								CommLog.getInstance().log(LOG_FILE, "SendHandler - resend - " + tryCnt);
							} else {
								break;
							}
						}
						if (!canSend) {
							break;
						}
					}
					// A completed send reports onSend with the command code; check, parameter and
					// stop then forward the reply payload, while a data send reports only onSend.
					if (canSend) {
						listenHandler.obtainMessage(ListenHandler.MSG_ON_SEND, msg.what, 0).sendToTarget();
						switch (msg.what) {
							case 67:
								listenHandler.obtainMessage(ListenHandler.MSG_ON_CANCEL, response).sendToTarget();
								CommLog.getInstance().log(LOG_FILE, "SendHandler - send to ListenHandler - " + ListenHandler.MSG_ON_CANCEL);
								break;
							case 80:
								listenHandler.obtainMessage(ListenHandler.MSG_ON_PARAMETER, response).sendToTarget();
								CommLog.getInstance().log(LOG_FILE, "SendHandler - send to ListenHandler - " + ListenHandler.MSG_ON_PARAMETER);
								break;
							case 83:
								listenHandler.obtainMessage(ListenHandler.MSG_ON_SHUTDOWN, response).sendToTarget();
								CommLog.getInstance().log(LOG_FILE, "SendHandler - send to ListenHandler - " + ListenHandler.MSG_ON_SHUTDOWN);
								break;
							default:
								break;
						}
					}
					break;
				default:
					break;
			}
		}

	}



	/**
	 * Throws if lsn or cx is null and closes first when already open. On a nonzero code from
	 * startThreads the threads are stopped, the controller stays closed and the code is returned.
	 */
	public synchronized int open(DeviceConfig config, Context cx, CommListener lsn) {
		int retCode = 0;
		if (lsn == null || cx == null) {
			throw new IllegalArgumentException("CCommController : Open arguments are invalid ; listener=" + lsn + " cx=" + cx);
		}

		if (opened) {
			close();
		}

		retCode = startThreads(config, cx, lsn);

		if (retCode == 0) {
			opened = true;
		} else {
			stopThreads();
			opened = false;
		}
		return retCode;
	}

	/**
	 * Returns -7 when not open, -10 with no headset, -8 for a command not in Frame.COMMANDS or for
	 * ACK/NAK, else 0 once the request is queued; the outcome arrives later through the listener.
	 * The payload is cloned so the caller may reuse its array.
	 */
	public synchronized int send(byte command, byte[] data){
		int result = 0;
		if (!opened) {
			// not open
			return -7;
		}
		if (!isDevicePresent()) {
			// device plugged out
			return -10;
		}
		boolean matchCmd = false;
		// ACK (65) and NAK (78) are never sent on request
		for (byte c : Frame.COMMANDS) {
			if (c == command &&  (c != 65 && c != 78) ) {
				matchCmd = true;
				break;
			}
		}
		if (!matchCmd) {
			// unknown command
			result = -8;
		} else {
			byte[] cmdData = null;
			if (null != data) {
				cmdData = data.clone();
			}
			sendHandler.obtainMessage(command, cmdData).sendToTarget();
		}
		return result;
	}

	public synchronized void close() {
		if (opened) {
			stopThreads();
			opened = false;
		}
	}

	/**
	 * Queues a data command; completion is reported through onSend, failure through onError.
	 */
	public synchronized int sendData(byte[] data) {
		return sendNow((byte) 68, data);
	}

	/**
	 * The payload is a 10-byte header then the device model name: a 0 byte, the play, record and
	 * decode parameters as big-endian 16-bit values, a 1 byte, then the sub-frame length, also
	 * big-endian.
	 */
	public synchronized int sendParameters() {
		byte[] model = Build.MODEL.getBytes();
		int l = model.length;
		int header = 2 * 5;
		int size = l + header;
		// the parameter payload holds at most 64 bytes; the model name is cut to fit
		if (size > 64) {
			// E.g. a 60-byte model gives size 70, overrun 6, so 54 model bytes are copied into a
			// 64-byte payload.
			int overrun = size - 64;
			l -= overrun;
			if (l < 0) {
				CommLog.getInstance().log(LOG_FILE, "SendParameter model len is negative!");
				return -3000;
			}
			size -= overrun;
		}
		byte[] param = new byte[size];
		int offset = 0;
		param[offset] = 0; ++offset;
		param[offset] = (byte) ((device.getPlayParameter() >> 8) & 0xFF); ++offset;
		param[offset] = (byte) (device.getPlayParameter() & 0xFF); ++offset;
		param[offset] = (byte) ((device.getRecordParameter() >> 8) & 0xFF); ++offset;
		param[offset] = (byte) (device.getRecordParameter() & 0xFF); ++offset;
		param[offset] = (byte) ((device.getDecodeParameter() >> 8) & 0xFF); ++offset;
		param[offset] = (byte) (device.getDecodeParameter() & 0xFF); ++offset;
		param[offset] = 1; ++offset;
		param[offset] = (byte) ((device.getSubFrameLength() >> 8) & 0xFF); ++offset;
		param[offset] = (byte) (device.getSubFrameLength() & 0xFF); ++offset;
		System.arraycopy(model, 0, param, offset, l);
		return sendNow((byte) 80, param);
	}

	public synchronized int sendCheck() {
		return sendNow((byte) 67, null);
	}

	public synchronized int sendStop() {
		return sendNow((byte) 83, null);
	}

	/**
	 * Cancels queued commands and ends any exchange in progress before queueing, so the new
	 * command goes next; every send wrapper goes through here.
	 */
	public synchronized int sendNow(byte cmd, byte[] data) {
		clearPending();
		return send(cmd, data);
	}

	/**
	 * Removes queued requests for every command except ACK and NAK, then puts an exit marker: a
	 * SendHandler blocked in take ends its exchange with no callback, and if none is waiting the
	 * marker is cleared at the start of the next exchange.
	 */
	protected void cancelPending() {
		if (!opened) {
			return;
		}
		for (byte c : Frame.COMMANDS) {
			if (c !=  65 && c != 78) {
				if (null != sendHandler) {
					sendHandler.removeMessages(c);
				}
			}
		}
		if (null != notifyQueue) {
			notifyQueue.put(new HandoutNotify(HandoutNotify.REQ_EXIT, -1, -1, null));
		}
	}

	public synchronized void clearPending() {
		cancelPending();
	}

	public synchronized boolean isOpen() {
		return opened;
	}
}
