package com.zaldalia.p27.lib.c;

import android.content.Context;

import java.util.function.BiConsumer;

import com.zaldalia.p27.lib.swiper.CancelCallback;
import com.zaldalia.p27.lib.swiper.CardReadMode;
import com.zaldalia.p27.lib.swiper.CardType;
import com.zaldalia.p27.lib.swiper.CloseListener;
import com.zaldalia.p27.lib.swiper.DeviceInfo;
import com.zaldalia.p27.lib.swiper.DeviceInfoListener;
import com.zaldalia.p27.lib.swiper.IcCardData;
import com.zaldalia.p27.lib.swiper.MacCallback;
import com.zaldalia.p27.lib.swiper.MacKeyListener;
import com.zaldalia.p27.lib.swiper.MasterKeyListener;
import com.zaldalia.p27.lib.swiper.OnlineCallback;
import com.zaldalia.p27.lib.swiper.OnlineRequest;
import com.zaldalia.p27.lib.swiper.OnlineResponse;
import com.zaldalia.p27.lib.swiper.OpenListener;
import com.zaldalia.p27.lib.swiper.PanListener;
import com.zaldalia.p27.lib.swiper.PanPlainListener;
import com.zaldalia.p27.lib.swiper.PbocCardListener;
import com.zaldalia.p27.lib.swiper.PbocListener;
import com.zaldalia.p27.lib.swiper.PbocParams;
import com.zaldalia.p27.lib.swiper.PinBlockListener;
import com.zaldalia.p27.lib.swiper.PinKeyListener;
import com.zaldalia.p27.lib.swiper.SearchListener;
import com.zaldalia.p27.lib.swiper.StartPbocParam;
import com.zaldalia.p27.lib.swiper.SwipeListener;
import com.zaldalia.p27.lib.swiper.SwiperController;
import com.zaldalia.p27.lib.swiper.TlvData;
import com.zaldalia.p27.lib.swiper.TrackData;
import com.zaldalia.p27.lib.swiper.TrackDataListener;
import com.zaldalia.p27.lib.swiper.TrackDataPlainListener;
import com.zaldalia.p27.lib.swiper.TrackInfo;
import com.zaldalia.p27.lib.swiper.UpdateUserDataListener;
import com.zaldalia.p27.lib.swiper.UserDataListener;
import com.zaldalia.p27.lib.swiper.WaitingCardListener;
import com.zaldalia.p27.lib.swiper.b;
import com.zaldalia.p27.lib.swiper.d;
import com.zaldalia.p27.lib.swiper.f;
import com.zaldalia.p27.lib.swiper.m;
import com.zaldalia.p27.lib.swiper.n;
import com.zaldalia.p27.lib.swiper.o;
import com.zaldalia.p27.lib.swiper.p;
import com.zaldalia.p27.lib.swiper.r;
import com.zaldalia.p27.lib.swiper.s;
import com.zaldalia.p27.lib.swiper.t;
import com.zaldalia.p27.lib.swiper.u;
import com.zaldalia.p27.lib.swiper.x;

/**
 * The P27 (DL) reader's API as the screens call it (AppContext.dynamicApi): every call goes to one
 * SwiperController, with the screens' listeners adapted to its own. User data 0 is the batch number,
 * 1 the trace number; reading item 0 gives both, item 1 the reader's serial number.
 */
public class a_2 {

	private final SwiperController controller;

	public a_2(Context context) {
		controller = new SwiperController(context);
	}

	/** Searches for readers. */
	public void a(final f listener, boolean filterByName, boolean filterByRssi, long timeout) {
		controller.startSearchDevice(new SearchListener() {
			@Override
			public void onDeviceFound(DeviceInfo device) {
				e found = new e();
				found.b(device.getName());
				found.c(device.getAddress());
				listener.a(found);
			}

			@Override
			public void onSearchFinished() {
				listener.a();
			}
		}, filterByName, filterByRssi, timeout);
	}

	/** Stops a search. */
	public void a() {
		controller.stopSearchDevice();
	}

	/** Connects to the reader. */
	public void a(e device, final s listener) {
		DeviceInfo info = new DeviceInfo();
		info.setLinkType("BLUETOOTH");
		info.setName(device.a());
		info.setAddress(device.b());
		controller.openDevice(info, new Relay(listener::a, listener::a));
	}

	/** Closes the link. */
	public void a(final d listener) {
		controller.closeDevice(new CloseListener() {
			@Override
			public void onClosed() {
				listener.a();
			}
		});
	}

	/** Reads user data (0) or the serial number (1). */
	public void a(int index, final m listener, int timeout) {
		controller.getUserData(index, new DeviceInfoListener() {
			@Override
			public void onResult(String data) {
				listener.a(data);
			}

			@Override
			public void onError(int code, String message) {
				listener.a(code, message);
			}
		}, timeout);
	}

	/** Writes user data: 0 the batch number, 1 the trace number. */
	public void a(int index, String data, final x listener, int timeout) {
		controller.writeUserData(index, data, new Relay(listener::a, listener::a), timeout);
	}

	/** Loads the master key. */
	public void a(byte index, byte[] key, final o listener) {
		controller.loadMasterKey(index, key, new Relay(listener::a, listener::a));
	}

	/** Loads the MAC key (under the master key). */
	public void a(byte index, byte[] key, final n listener) {
		controller.loadMacKey(index, key, new Relay(listener::a, listener::a));
	}

	/** Loads the PIN key (under the master key). */
	public void a(byte index, byte[] key, final p listener) {
		controller.loadPinKey(index, key, new Relay(listener::a, listener::a));
	}

	/** The MAC of the data. */
	public void a(byte[] data, final b listener) {
		controller.calcMac(data, new MacCallback() {
			@Override
			public void onResult(byte[] mac) {
				listener.a(mac);
			}

			@Override
			public void onError(int code, String message) {
				listener.a(code, message);
			}
		});
	}

	/** Hands the host's response code to the IC card. */
	public void a(t request, final u listener) {
		OnlineRequest req = new OnlineRequest();
		req.responseCode = request.a;
		onlineDataProcess(req, new OnlineCallback() {
			@Override
			public void onResult(OnlineResponse response) {
				r result = new r();
				result.a = response.getTlvData();
				listener.a(result);
			}

			@Override
			public void onError(int code, String message) {
				listener.a(code, message);
			}
		});
	}

	public void calculateMac(byte[] data, MacCallback callback) {
		controller.calcMac(data, callback);
	}

	/**
	 * Hands the host's answer to the IC card. The controller reads the response code from track2 and
	 * the issuer data from icData; callers fill responseCode/authResponseCode and iccData.
	 */
	public void onlineDataProcess(OnlineRequest request, OnlineCallback callback) {
		if (request.track2 == null)
			request.track2 = request.authResponseCode != null ? request.authResponseCode : request.responseCode;
		if (request.icData == null)
			request.icData = request.iccData;
		controller.onlineDataProcess(request, callback);
	}

	public void processOnlineData(OnlineRequest request, OnlineCallback callback) {
		onlineDataProcess(request, callback);
	}

	public void onlineProcess(OnlineRequest request, OnlineCallback callback) {
		onlineDataProcess(request, callback);
	}

	/** Stops a card read. */
	public void cancel(CancelCallback callback) {
		controller.abort();
	}

	/** Reads user data item 0 (batch and trace numbers). */
	public void getUserData(int index, final UserDataListener listener, int timeout) {
		controller.getUserData(index, new DeviceInfoListener() {
			@Override
			public void onResult(String data) {
				listener.onGetUserDataSucc(data);
			}

			@Override
			public void onError(int code, String message) {
				listener.onError(code, message);
			}
		}, timeout);
	}

	public void updateUserData(int index, String data, final UpdateUserDataListener listener, int timeout) {
		controller.writeUserData(index, data, new Relay(listener::onUpdateSucc, listener::onError), timeout);
	}

	/** Waits for a card; the listener hears which kind was presented. */
	public void waitingCard(CardReadMode mode, String amount, String currencyCode, int timeout,
			final WaitingCardListener listener) {
		controller.startSwiper(CardType.valueOf(mode.name()), amount, currencyCode, timeout, new SwipeListener() {
			@Override
			public void onCardDetected(CardType type) {
				listener.onWaitingCardSucc(type);
			}

			@Override
			public void onError(int code, String message) {
				listener.onError(code, message);
			}
		});
	}

	public void getPanPlain(final PanPlainListener listener) {
		controller.getPanPlain(new PanListener() {
			@Override
			public void onResult(String pan) {
				listener.onGetPanSucc(pan);
			}

			@Override
			public void onError(int code, String message) {
				listener.onError(code, message);
			}
		});
	}

	public void getTrackDataPlain(final TrackDataPlainListener listener) {
		controller.getTrackDataPlain(new TrackDataListener() {
			@Override
			public void onResult(String track1, String track2, String track3) {
				listener.onGetTrackDataPlainSucc(track1, track2, track3);
			}

			@Override
			public void onError(int code, String message) {
				listener.onError(code, message);
			}
		});
	}

	/** Reads the IC card: its track data to trackListener, its field 55 data to tlvListener. */
	public void startPboc(PbocParams params, final TrackDataListener trackListener, final PbocListener tlvListener) {
		StartPbocParam p = new StartPbocParam();
		p.authorizedAmount = params.amount;
		p.transactionType = params.transType;
		controller.startPboc(p, new PbocListener() {
			@Override
			public void onResult(TrackInfo info) {
				trackListener.onGetTrackDataSucc(new TrackData(info.getTrack2(), info.getCardSequence()));
			}

			@Override
			public void onError(int code, String message) {
				trackListener.onError(code, message);
			}
		}, new PbocCardListener() {
			@Override
			public void onResult(IcCardData data) {
				tlvListener.onPbocSucc(new TlvData(data.getData()));
			}

			@Override
			public void onError(int code, String message) {
				tlvListener.onError(code, message);
			}
		});
	}

	public void getPinBlock(String pin, PinBlockListener listener) {
		controller.getEncPinblock(pin, listener);
	}

	/** A screen's success/error listener as each of the controller's onSuccess/onError listeners. */
	private static final class Relay implements OpenListener, MasterKeyListener, MacKeyListener, PinKeyListener,
			UserDataListener {
		private final Runnable success;
		private final BiConsumer<Integer, String> error;

		Relay(Runnable success, BiConsumer<Integer, String> error) {
			this.success = success;
			this.error = error;
		}

		@Override
		public void onSuccess() {
			success.run();
		}

		@Override
		public void onError(int code, String message) {
			error.accept(code, message);
		}
	}
}
