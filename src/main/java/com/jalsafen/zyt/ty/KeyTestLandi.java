/*
 * An activity that loads public keys or AIDs into the card reader, and also reads its version,
 * updates its kernel and checks its Bluetooth link. A button sets mode and starts a device call;
 * the result of that call starts the host query. Each host request runs on its own thread and
 * posts its result through MessageSender to handler, which starts the next step on the thread that
 * built the activity. The query fills aidDataArray (mode 0) or aidSet (mode 1); requestDownload
 * and the download methods then take one item per round, and sendFinish closes the flow. The
 * progress fields are shared by those threads and the handler, and resetState clears them on
 * handler codes 111, 120 and 121.
 */
package com.jalsafen.zyt.ty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landicorp.device.command.m;
import com.landicorp.basereader.e;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TlvEntry2;
import com.jalsafen.utils.iso8583.codec.TlvParser2;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Runs two download flows against the card reader. Mode 0 loads every public key and mode 1 loads
 * every AID the host lists. Each flow sends a query, then downloads and writes each item to the
 * device, then sends a finish request. The steps are chained through handler messages.
 */
public class KeyTestLandi extends Activity implements View.OnClickListener {
	private TextView resultText;
	private ProgressBar progressBar;
	private TextView progressText;

	/**
	 * 0 selects the public-key flow and 1 the AID flow. Every later step and handler branch reads
	 * it again, so it must not change while a flow is running.
	 */
	private int mode = 0;

	/**
	 * Holds the per-key request strings that parsePkList builds, one per index; requestDownload
	 * sends aidDataArray[pkIndex] as the switching data in mode 0.
	 */
	private String[] aidDataArray = new String[3];
	/**
	 * Holds the downloaded key data at the same index as its request in aidDataArray;
	 * requestDownload fills a slot and downloadPk reads it.
	 */
	private String[] pkDataArray = new String[3];

	/**
	 * Index of the key currently in progress. The success callback in addPk advances it, and
	 * resetState sets it back to 0.
	 */
	private int pkIndex = 0;

	/**
	 * Hex data of the last downloaded AID, without its two-character prefix; downloadAid converts
	 * it to bytes.
	 */
	private String aidData;
	/**
	 * AIDs still to be requested, each stored with its 9F06 tag. Being a TreeSet, it keeps them
	 * sorted and drops an AID listed twice across pages, so each one is requested once.
	 */
	private TreeSet<String> aidSet = new TreeSet<String>();
	// 服务器已列出的AID个数，下一页查询从此开始
	private int aidsListed = 0;

	/**
	 * Stays 0 until the device call that comes before the first AID succeeds; after that, later
	 * AIDs skip that call.
	 */
	private int aidIndex = 0;

	/**
	 * True while a kernel update reports progress; onKeyDown then blocks the back key. Any handler
	 * message other than 200 clears it.
	 */
	private boolean busy = false;

	/**
	 * Goes through every field of R.raw by reflection, resolves its resource id by name, and
	 * copies only the resource with the matching name to ROOT_DIR as <name>.bin in 20 KiB chunks.
	 * It returns that path, or "" when no field matches. An exception on one field is printed and
	 * the loop goes on to the next field.
	 */
	public static String extractKeyFile(Context context) {
		Field[] r = R.raw.class.getFields();
		String path = "";
		for (Field field : r) {
			try {
				int i = context.getResources().getIdentifier(field.getName(),
						"raw", context.getPackageName());
				if (field.getName().equals("d010lefum35x01_071_20140725")) {
					path = AppPaths.ROOT_DIR + "/" + field.getName() + ".bin";
					BufferedOutputStream out = new BufferedOutputStream(
							new FileOutputStream(new File(path)));
					BufferedInputStream in = new BufferedInputStream(context
							.getResources().openRawResource(i));
					byte[] buffer = new byte[20 * 1024];
					int len = 0;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
					out.flush();
					out.close();
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message clears busy first; only case 200 sets it back, so an error or a result
			// always releases the back key.
			busy = false;
			switch (msg.what) {
			case -1:
				CommonUtils.showToast(KeyTestLandi.this,
						getString(R.string.error_net));
				break;
			case -2:
				CommonUtils.showToast(KeyTestLandi.this,
						getString(R.string.error_phone_mac));
				break;
			case -3:
				CommonUtils.showToast(KeyTestLandi.this,
						getString(R.string.error_msg_8583_mac));
				break;
			/**
			 * param step
			 */
			case 100:// query done, download the next aid or pk
				requestDownload();
				break;
			case 101:// query failed
				CommonUtils.showToast(KeyTestLandi.this, "IC_PK_QUERY_FAILED:"
						+ (String) msg.obj);
				break;
			case 110:// download succeeded, write it to the device
				if (0 == mode) {
					downloadPk();
				} else {
					downloadAid();
				}
				break;
			case 111:// download failed
				resetState();
				CommonUtils.showToast(KeyTestLandi.this, "IC_PK_DNLOD_FAILED:"
						+ (String) msg.obj);
				break;
			case 120:// fsm success
				resetState();
				if (0 == mode) {
					CommonUtils.showToast(KeyTestLandi.this, "IC_PK_FINISH_SUCCESS");
				} else {
					CommonUtils.showToast(KeyTestLandi.this,
							"IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			case 121:// fsm failed
				resetState();
				if (0 == mode) {
					CommonUtils.showToast(KeyTestLandi.this, "IC_PK_FINISH_FAILED:"
							+ (String) msg.obj);
				} else {
					CommonUtils.showToast(KeyTestLandi.this,
							"IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
				}
				break;
			case 199:// more params to query
				sendQuery();
				break;
			/**
			 * device msg
			 */
			case 200:
				busy = true;
				progressBar.setProgress(msg.arg1);
				progressBar.setMax(msg.arg2);
				// Percentage in whole numbers: 512 of 2048 gives 512 * 100 / 2048 = 25, shown as
				// "25 %".
				int curr = msg.arg1 * 100 / msg.arg2;
				progressText.setText(curr + " %");
				break;
			case 201:
				progressText.setText("100%");
				resultText.setText("kernal update success");
				resultText.invalidate();
				break;
			case 202:
				resultText.setText("kernal update failed, code:" + msg.arg1);
				break;
			case 300:
				resultText.setText((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Labels each field of info and joins them with ",\n"; the last field has no separator. The
	 * text goes to resultText through handler code 300.
	 */
	private String describeVersion(m info) {
		StringBuilder msg = new StringBuilder();
		msg.append("userSoftVer:" + info.g).append(",\n");
		msg.append("bootSoftVer:" + info.e).append(",\n");
		msg.append("clientSN:" + info.m).append(",\n");
		msg.append("ctrlSoftVer:" + info.f).append(",\n");
		msg.append("deviceSN:" + info.a).append(",\n");
		msg.append("filesysSoftVer:" + info.h).append(",\n");
		msg.append("hardwareSN:" + info.j).append(",\n");
		msg.append("hardwareVer:" + info.i).append(",\n");
		msg.append("pinpadSN:" + info.b).append(",\n");
		msg.append("productModel:" + info.d).append(",\n");
		msg.append("productType:" + info.c);
		return msg.toString();
	}

	private void resetState() {
		pkIndex = 0;
		aidDataArray = new String[3];
		pkDataArray = new String[3];
		aidSet.clear();
		aidsListed = 0;
		aidData = "";
		aidIndex = 0;
	}

	/**
	 * Each 9F06 entry that is followed by a 9F22 entry becomes one request string with the fixed
	 * lengths 05 and 01. For example, the values AABBCCDDEE and 01 give 9F0605AABBCCDDEE9F220101.
	 * There are three slots to start with; a fourth or later key grows both arrays by a slot.
	 */
	private void parsePkList(String pks) {
		// The first two characters are the prefix that sendQuery has already checked for "31"; the
		// TLV parse starts after them.
		List<TlvEntry2> tlvList = TlvParser2.parse(pks.substring(2,
				pks.length()));
		StringBuilder ret = new StringBuilder();
		// j counts the keys from 0 on each call, so a new list overwrites the slots from the
		// front.
		int j = 0;
		for (TlvEntry2 tlvEntry : tlvList) {
			if ("9F06".equals(tlvEntry.getTag())) {
				ret.append("9F0605");
				ret.append(tlvEntry.getValue());
			}
			if ("9F22".equals(tlvEntry.getTag())) {
				ret.append("9F2201").append(tlvEntry.getValue());
				if (j == aidDataArray.length) {
					aidDataArray = Arrays.copyOf(aidDataArray, j + 1);
					pkDataArray = Arrays.copyOf(pkDataArray, j + 1);
				}
				aidDataArray[j] = ret.toString();
				j++;
				ret = new StringBuilder();
			}
		}
	}

	/**
	 * Hands the key bytes to the device. The no-argument callback continues the flow; the (int,
	 * String) callback reports code 111 with the error number appended.
	 */
	private void addPk(final byte[] pk) {
		AppContext.landiApi.a(pk, new e.g() {

			@Override
			public void a() {
				// pkIndex advances only after the device has accepted the key. When no further
				// index was offered, the finish request is sent.
				pkIndex++;
				if (pkIndex < aidDataArray.length && aidDataArray[pkIndex] != null) {
					requestDownload();
				} else {
					sendFinish();
				}
			}

			@Override
			public void a(int errNo, String errMsg) {
				MessageSender.send(handler, 111,
						getString(R.string.error_call_dev, ":E19#") + errNo);
			}
		});
	}

	/**
	 * The key at pkIndex is converted from hex. For the first key (pkIndex 0), a device call runs
	 * first and addPk runs only from its success callback. Later keys go straight to addPk.
	 */
	private void downloadPk() {
		final byte[] data = CommonUtils.hexToBytes(pkDataArray[pkIndex]);
		if (0 == pkIndex) {
			AppContext.landiApi.a(new e.q() {

				@Override
				public void a() {
					addPk(data);
				}

				@Override
				public void a(int errNo, String errMsg) {
					MessageSender.send(handler, 111,
							getString(R.string.error_call_dev, ":E17"));
				}
			});
		} else {
			addPk(data);
		}
	}

	/**
	 * Drops the two-character prefix and splits the rest on 9F06, then puts the tag back on each
	 * part. The empty part that comes before a leading 9F06 is skipped, and so is any part that
	 * contains 11223344.
	 */
	private void parseAidList(String aids) {
		String[] aid = aids.substring(2, aids.length()).split("9F06");
		for (int i = 0; i < aid.length; i++) {
			if (!"".equals(aid[i]) && aid[i] != null
					&& !aid[i].contains("11223344")) {
				aidSet.add("9F06" + aid[i]);
			}
		}
	}

	/**
	 * Same pattern as addPk, but for AIDs. On success, an empty aidSet means requestDownload has
	 * already removed every AID, so the flow finishes; otherwise the next AID is requested.
	 */
	private void addAid(final byte[] tag) {
		AppContext.landiApi.a(tag, new e.d() {

			@Override
			public void a() {
				if (!aidSet.isEmpty()) {
					requestDownload();
				} else {
					sendFinish();
				}
			}

			@Override
			public void a(int arg0, String arg1) {
				MessageSender.send(handler, 111,
						getString(R.string.error_call_dev, ":E19#") + arg0);
			}
		});
	}

	/**
	 * The first AID in a flow waits for a device call and is added from its success callback,
	 * which also sets aidIndex to 1 so later AIDs call addAid directly.
	 */
	private void downloadAid() {
		final byte[] tag = CommonUtils.hexToBytes(aidData);

		if (0 == aidIndex) {
			AppContext.landiApi.a(new e.p() {

				@Override
				public void a() {
					addAid(tag);
					aidIndex = 1;
				}

				@Override
				public void a(int errNo, String errMsg) {
					MessageSender.send(handler, 111,
							getString(R.string.error_call_dev, ":E18#") + errNo);
				}
			});
		} else {
			addAid(tag);
		}
	}

	/**
	 * Sends the finish request with a network code chosen by mode. The result lands in handler
	 * code 120 or 121. A socket failure posts -1, and an ItemIndexException posts -2 when its
	 * index is 1 and -3 otherwise; those codes do not reset the flow state.
	 */
	private void sendFinish() {
		new Thread() {
			@Override
			public void run() {
				Iso8583Message msg = new Iso8583Message();
				UnionPayBean union = new UnionPayBean();
				msg.setIsoData(TransType.IC_PK_PARAM_FINISH);
				union.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				union.setCardAcceptorId(AppContext.getSecurityCode());
				union.setMsgTypeCode("00");
				union.setBatchNo(AppContext.batchNo);
				if (0 == mode) {
					union.setNetMngInfoCode("371");
				} else {
					union.setNetMngInfoCode("381");
				}
				msg.setUnionPay(union);
				try {
					byte[] msgBytes = MessageBuilder.buildMessage(msg, null);
					RequestTransBean reqBean = new RequestTransBean();
					reqBean.field5 = AppContext.getTfjDeviceUid();
					reqBean.loginKey = AppContext.getLkValue();
					reqBean.macKey = AppContext.getMkValue();
					reqBean.operatorCode = AppContext.getOcValue();
					reqBean.setData(msgBytes);
					ResponseTransBean b = new TransHandler().send(reqBean);
					// Both levels must report "00": first the transport response code, then field
					// 39 of the parsed 8583 reply. Outer codes 01 and 02 map to the phone MAC
					// error text, and any other code maps to the generic error.
					if ("00".equals(b.responseCode)) {
						UnionPayBean ub = Iso8583Parser
								.parse(b.msg8583, null);
						if ("00".equals(ub.responseCode)) {
							MessageSender.send(handler, 120);
						} else {
							MessageSender.send(handler, 121, "dld,f39:" + ub.responseCode);
						}
					} else if ("01".equals(b.responseCode)
							|| "02".equals(b.responseCode)) {
						MessageSender.send(handler, 121,
								getString(R.string.error_phone_mac));
					} else {
						MessageSender.send(handler, 121,
								getString(R.string.error_other_code));
					}
				} catch (SocketCoreException e) {
					MessageSender.send(handler, -1);
				} catch (ItemIndexException e) {
					if (1 == e.index) {
						MessageSender.send(handler, -2);
					} else {
						MessageSender.send(handler, -3);
					}
				} catch (Exception exc) {
					MessageSender.send(handler, 121,
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * Asks the host for one item. Mode 0 sends the request string stored at pkIndex. Mode 1 sends
	 * the smallest remaining AID and removes it from aidSet before the reply arrives. A reply
	 * whose switching data starts with 31 is stored without that prefix, and code 110 then starts
	 * the device write.
	 */
	private void requestDownload() {
		new Thread() {
			@Override
			public void run() {
				Iso8583Message msg = new Iso8583Message();
				UnionPayBean union = new UnionPayBean();
				msg.setIsoData(TransType.IC_PK_PARAM_DOWNLOAD);
				union.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				union.setCardAcceptorId(AppContext.getSecurityCode());
				union.setMsgTypeCode("00");
				union.setBatchNo(AppContext.batchNo);
				if (0 == mode) {
					union.setNetMngInfoCode("370");
					// The network code and the switching data sent differ by mode, and the host
					// reply is read the same way for both.
					union.setSwitchingData(aidDataArray[pkIndex]);
				} else {
					union.setNetMngInfoCode("380");
					// TreeSet.first throws on an empty set. Removing each AID as it is sent means
					// an empty set shows that every AID has been requested.
					if (aidSet.isEmpty()) {
						MessageSender.send(handler, 111, "no params.");
						return;
					}
					String aid1 = aidSet.first();
					union.setSwitchingData(aid1);
					aidSet.remove(aid1);
				}

				msg.setUnionPay(union);
				try {
					byte[] msgBytes = MessageBuilder.buildMessage(msg, null);

					RequestTransBean reqBean = new RequestTransBean();
					reqBean.field5 = AppContext.getTfjDeviceUid();
					reqBean.loginKey = AppContext.getLkValue();
					reqBean.macKey = AppContext.getMkValue();
					reqBean.operatorCode = AppContext.getOcValue();
					reqBean.setData(msgBytes);
					ResponseTransBean b = new TransHandler().send(reqBean);
					if ("00".equals(b.responseCode)) {
						UnionPayBean ub = Iso8583Parser
								.parse(b.msg8583, null);
						if ("00".equals(ub.responseCode)) {
							String tlv = ub.getSwitchingData();
							if (null != tlv) {
								if (0 == mode) {
									if (tlv.startsWith("31")) {
										// Stored at the same index as its request, so downloadPk
										// and addPk stay in step with pkIndex.
										pkDataArray[pkIndex] = tlv.substring(2,
												tlv.length());
										MessageSender.send(handler, 110);
									} else {
										MessageSender.send(handler, 111,
												"no pk. curr index:" + pkIndex);
									}
								} else {
									if (tlv.startsWith("31")) {
										aidData = tlv.substring(2, tlv.length());
										MessageSender.send(handler, 110);
									} else {
										MessageSender.send(handler, 111,
												"no pk. curr index:" + pkIndex);
									}
								}
							} else {
								MessageSender.send(handler, 111, "no pk.. curr index:" + pkIndex);
							}
						} else {
							MessageSender.send(handler, 111, "dld,f39:" + ub.responseCode);
						}
					} else if ("01".equals(b.responseCode)
							|| "02".equals(b.responseCode)) {
						MessageSender.send(handler, 111,
								getString(R.string.error_phone_mac));
					} else {
						MessageSender.send(handler, 111,
								getString(R.string.error_other_code));
					}
				} catch (SocketCoreException e) {
					MessageSender.send(handler, -1);
				} catch (ItemIndexException e) {
					if (1 == e.index) {
						MessageSender.send(handler, -2);
					} else {
						MessageSender.send(handler, -3);
					}
				} catch (Exception exc) {
					MessageSender.send(handler, 111,
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * Starts a device call with a callback and the value 6000. On success, the first six
	 * characters of the returned data become AppContext.batchNo, which all three host requests
	 * send. sendQuery is then started.
	 */
	private void startQuery() {
		AppContext.landiApi.a(0, new e.bh() {

			@Override
			public void a(int errNo, String errMsg) {
				MessageSender.send(handler, 101,
						getString(R.string.error_call_dev, ":E20#") + errNo);
			}

			@Override
			public void a(String data) {
				// substring(0, 6) needs at least six characters of data; shorter data throws
				// inside the callback.
				AppContext.batchNo = data.substring(0, 6);
				new Thread() {
					@Override
					public void run() {
						sendQuery();
					}
				}.start();
			}
		}, 6000);
	}

	/**
	 * Asks the host for the list of keys or AIDs. In mode 0 one reply is parsed by parsePkList. In
	 * mode 1 the list can come in several parts that are chained through handler code 199.
	 */
	private void sendQuery() {
		new Thread() {
			@Override
			public void run() {
				Iso8583Message msg = new Iso8583Message();
				UnionPayBean union = new UnionPayBean();
				msg.setIsoData(TransType.IC_PK_PARAM_QUERY);
				union.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				union.setCardAcceptorId(AppContext.getSecurityCode());
				union.setMsgTypeCode("00");
				union.setBatchNo(AppContext.batchNo);
				if (0 == mode) {
					union.setNetMngInfoCode("372");
				} else {
					union.setNetMngInfoCode("382");
				}
				// "1" and the two-digit number of AIDs listed so far, ASCII as hex
				// ("313030" first).
				union.setSwitchingData("313" + aidsListed / 10 + "3" + aidsListed % 10);
				msg.setUnionPay(union);
				try {
					byte[] msgBytes = MessageBuilder.buildMessage(msg, null);

					RequestTransBean reqBean = new RequestTransBean();
					reqBean.field5 = AppContext.getTfjDeviceUid();
					reqBean.loginKey = AppContext.getLkValue();
					reqBean.macKey = AppContext.getMkValue();
					reqBean.operatorCode = AppContext.getOcValue();
					reqBean.setData(msgBytes);
					ResponseTransBean b = new TransHandler().send(reqBean);
					if ("00".equals(b.responseCode)) {
						UnionPayBean ub = Iso8583Parser
								.parse(b.msg8583, null);
						if ("00".equals(ub.responseCode)) {
							String tlv = ub.getSwitchingData();
							if (null != tlv) {
								if (0 == mode) {
									if (tlv.startsWith("31")) {
										parsePkList(tlv);
										MessageSender.send(handler, 100);
									} else {
										MessageSender.send(handler, 101,
												"no pk.");
									}
								} else {
									// A prefix of 31 or 33 ends the query and starts the
									// downloads. A prefix of 32 adds this part to aidSet, counts
									// its AIDs and asks (199) for the next part.
									if (tlv.startsWith("31")
											|| tlv.startsWith("33")) {
										parseAidList(tlv);
										// The listing is complete, so the count is reset before
										// the downloads start; the next AID flow then queries from
										// the start again.
										aidsListed = 0;
										MessageSender.send(handler, 100);
									} else if (tlv.startsWith("32")) {
										parseAidList(tlv);
										// split on 9F06 gives one part more than the number of
										// tags. A part with two AIDs splits into three pieces, so
										// 2 is added. With aidsListed at 12, the next query sends
										// 313132.
										aidsListed += tlv.split("9F06").length - 1;
										MessageSender.send(handler, 199);
									}
								}
							} else {
								MessageSender.send(handler, 101, "no pk..");
							}
						} else {
							MessageSender.send(handler, 101, "f39:" + ub.responseCode);
						}
					} else if ("01".equals(b.responseCode)
							|| "02".equals(b.responseCode)) {
						MessageSender.send(handler, 101,
								getString(R.string.error_phone_mac));
					} else {
						MessageSender.send(handler, 101,
								getString(R.string.error_other_code));
					}
				} catch (SocketCoreException e) {
					MessageSender.send(handler, -1);
				} catch (ItemIndexException e) {
					if (1 == e.index) {
						MessageSender.send(handler, -2);
					} else {
						MessageSender.send(handler, -3);
					}
				} catch (Exception exc) {
					MessageSender.send(handler, 101,
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * Passes the device's version information, or the error number from the failed call, to
	 * resultText through handler code 300.
	 */
	private void readVersion() {
		AppContext.landiApi.a(new e.at() {

			@Override
			public void a(int errNo, String errMsg) {
				MessageSender.send(handler, 300,
						getString(R.string.error_call_dev, ":E21#") + errNo);
			}

			@Override
			public void a(m info) {
				MessageSender.send(handler, 300, describeVersion(info));
			}
		});
	}

	/**
	 * Copies the raw resource to a file first, then runs a device call. Only from that call's
	 * success callback does it start the file download, which reports progress (200), completion
	 * (201) or error (202) through the handler.
	 */
	private void updateKernel() {
		// An empty path is returned when no raw resource matched the name; the path is passed on
		// to the download unchanged.
		final String filePath = extractKeyFile(getApplicationContext());
		AppContext.landiApi.a(new e.an() {

			@Override
			public void a() {
				AppContext.landiApi.a(filePath, new DownloadCallback() {
					@Override
					public void onDownloadComplete() {
						MessageSender.send(handler,
								201);
					}

					@Override
					public void onDownloadError(int errno) {
						MessageSender.send(handler, 202,
								getString(R.string.error_call_dev, ":E23#") + errno);
					}

					@Override
					public void onDownloadProgress(int current,
							int total) {
						// current and total become arg1 and arg2, which case 200 uses for the
						// progress bar and the percentage.
						MessageSender.send(handler,
								200, current, total);
					}
				});
			}

			@Override
			public void a(int errNo, String errMsg) {
				MessageSender.send(handler, 202,
						getString(R.string.error_call_dev, ":E22#") + errNo);
			}
		});
	}

	private boolean isBtLinked() {
		return AppContext.landiApi.b();
	}

	/**
	 * The PK and AID buttons set mode before startQuery, and they only start it when
	 * CommonUtils.checkConnection passes; otherwise the user is prompted. An exception thrown
	 * synchronously by a device call is turned into an error message for the matching handler
	 * code.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_pk_btn:
			mode = 0;
			if (CommonUtils.checkConnection(KeyTestLandi.this)) {
				try {
					startQuery();
				} catch (Exception e) {
					MessageSender.send(handler, 101,
							getString(R.string.error_call_dev, ":E24"));
				}
			} else
				CommonUtils.promptConnection(KeyTestLandi.this);
			break;
		case R.id.add_aid_btn:
			mode = 1;
			if (CommonUtils.checkConnection(KeyTestLandi.this)) {
				try {
					startQuery();
				} catch (Exception e) {
					MessageSender.send(handler, 101,
							getString(R.string.error_call_dev, ":E24"));
				}
			} else
				CommonUtils.promptConnection(KeyTestLandi.this);
			break;
		case R.id.read_version_btn:
			try {
				readVersion();
			} catch (Exception e) {
				MessageSender.send(handler, 300,
						getString(R.string.error_call_dev, ":E26"));
			}
			break;
		case R.id.remote_update_btn: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// busy is set before the update starts so the back key is blocked
								// right away; it is cleared again if updateKernel throws.
								busy = true;
								updateKernel();
							} catch (Exception e) {
								busy = false;
								MessageSender.send(handler, 202,
										getString(R.string.error_call_dev, ":E25"));
							}
						}
					});
			builder.create();
			builder.show();
		}
			break;
		case R.id.check_bt_link_status_btn:
			try {
				boolean isLinked = isBtLinked();
				resultText.setText("BT is linked:" + isLinked);
			} catch (Exception e) {
				MessageSender.send(handler, 300, getString(R.string.error_call_dev, ":E261"));
			}
			break;
		case R.id.main_head_back:
			// The device kind is set back to MERCHANT before leaving the screen.
			AppContext.deviceKind = ScreenType.MERCHANT;
			finish();
			break;
		}
	}

	/**
	 * Binds the views, wires every button to onClick, and opens BtSearchTy on top of this screen
	 * when the device model is not M35.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_test_layout);
		TextView head_title = (TextView) findViewById(R.id.main_head_title);
		head_title.setText("KEY TEST");
		resultText = (TextView) findViewById(R.id.result_show_01);
		resultText.setMovementMethod(ScrollingMovementMethod.getInstance());
		progressText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		progressText.setText("0%");

		if (!CommonUtils.isCurrentModel(DeviceModel.M35)) {
			startActivity(new Intent(this, BtSearchTy.class));
		}

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		findViewById(R.id.add_pk_btn).setOnClickListener(this);

		findViewById(R.id.add_aid_btn).setOnClickListener(this);

		findViewById(R.id.remote_update_btn).setOnClickListener(this);

		findViewById(R.id.read_version_btn).setOnClickListener(this);

		findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		// Threads still running keep a reference to the activity; clearing handler here happens
		// before the framework tears down the activity.
		handler = null;
		super.onDestroy();
	}

	/**
	 * Volume keys are consumed without any action. Back (code 4) shows the waiting toast while
	 * busy and closes the screen otherwise. Every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (4 == keyCode) {
				if (busy) {
					CommonUtils.showToast(KeyTestLandi.this,
							getString(R.string.waiting));
				} else {
					finish();
				}
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return true;
	}

}
