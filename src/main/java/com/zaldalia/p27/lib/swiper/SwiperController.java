/*
 * Drives a Bluetooth card reader through BlueManager and turns its blocking calls into listener
 * callbacks: device search, connect and disconnect, card detection, PAN and track retrieval, PBOC
 * IC transactions, online data processing, key loading, PIN block and MAC. A long command stores
 * its listener in a static slot, sets busy, and runs the BlueManager call on a new thread. That
 * thread writes responseMap and posts a message code to the handler, which clears busy and parses
 * the map into results. Connection and scan events from BlueManager enter the same handler through
 * their own message codes. Parsed card data stays in cachedMap, so the other getter can hand out a
 * field once without another device read.
 */
package com.zaldalia.p27.lib.swiper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zaldalia.p27.lib.bluetooth4.DeviceInfo2;
import com.zaldalia.p27.lib.callback.ConnectionCallback;
import com.zaldalia.p27.lib.manager.BlueManager;
import com.zaldalia.p27.lib.util.BleLog;
import com.zaldalia.p27.lib.util.BleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The handler below is an anonymous inner class that holds a reference to this controller, which
 * is why the lint check on handler leaks is suppressed for the class.
 */
@SuppressLint("HandlerLeak")
public class SwiperController {
    private static String TAG = "CDCSwiperControolerForLeFu";

    /**
     * The listener slots are static, so every SwiperController instance shares them. Each public
     * command stores its listener here before the connection and busy checks, so even a rejected
     * call replaces the previous listener. resetState sets all of them back to null on disconnect.
     */
    private static SearchListener searchListener = null;
    /**
     * Holds the device given to openDevice, but the scan-found case replaces it with a freshly
     * built DeviceInfo for every device the scan reports.
     */
    private static DeviceInfo connectedDevice = null;
    private static OpenListener openListener = null;
    private static CloseListener closeListener = null;
    private static HandlerListener handlerListener = null;
    private static CancelListener cancelListener = null;
    private static DeviceInfoListener deviceInfoListener = null;
    private static UserDataListener userDataListener = null;
    private static SwipeListener swipeListener = null;
    private static PanListener panListener = null;
    private static PinBlockListener pinBlockListener = null;
    private static TrackDataListener trackListener = null;
    private static PbocListener pbocListener = null;
    private static PbocCardListener pbocCardListener = null;
    private static OnlineCallback onlineListener = null;
    private static MacCallback macListener = null;
    private static MasterKeyListener masterKeyListener = null;
    private static PinKeyListener pinKeyListener = null;
    private static MacKeyListener macKeyListener = null;
    
    /**
     * Holds the thread that the 1024 case starts to call cancelReadCard; resetState drops the
     * reference.
     */
    private Thread pollThread = null;
    
    private BlueManager blueManager = null;
    /**
     * Written on the BlueManager callback thread just before 1063 is posted, and read by the
     * handler to copy the name and address into a DeviceInfo.
     */
    private DeviceInfo2 currentDevice = null;

    /**
     * Each worker thread assigns its BlueManager result here before posting its message, and the
     * handler case for that message parses it. All commands share this one field, so the busy flag
     * is what keeps two workers from writing it at the same time.
     */
    private Map<String, String> responseMap = null;
    /**
     * Parsed card fields kept after a swipe or PBOC result. A field that has been handed to a
     * listener is set to null, so getPanPlain and getTrackDataPlain go back to the device for a
     * field that has already been delivered.
     */
    private Map<String, String> cachedMap = null;
    /**
     * Copied from startSwiper's waitTimes and passed unchanged to startReadCard.
     */
    private int swipeTimeout = 0;
    /**
     * busy guards the single device channel, and every command answers 1005 while it is true. It
     * is set just before a worker thread starts and cleared by the matching result case in the
     * handler or on disconnect. getUserData and writeUserData instead set and clear it
     * around a blocking call on the caller's thread.
     */
    private boolean busy = false;
    /**
     * Starts at 0x03, the value startSwiper uses for MAGNETIC_IC_CARD; 0x01 marks magnetic and
     * 0x02 marks IC. Card detection and parse results update it, and getEncPinblock picks its key
     * type from it.
     */
    private char cardType = 0x03;
    /**
     * Taken from the PBOC parameter after startPboc has checked that it is 2 or 4, then read by
     * the PBOC worker thread.
     */
    private int transactionType = 0;
    /**
     * Set by startSwiper, with twelve zeros when no amount is given. startPboc refuses any amount
     * that is not exactly this string, so a PBOC transaction must follow a startSwiper call with
     * the same amount.
     */
    private String authorizedAmount = null;
    private String cardNumber = null;
    /**
     * onlineField1 and onlineField2 carry an OnlineRequest's track2 and icData to the worker
     * thread that calls processOnlineData.
     */
    private String onlineField1 = null;
    private String onlineField2 = null;
    /**
     * Private copy of the MAC input, so that changes the caller makes to its array after calcMac
     * returns do not reach the worker.
     */
    private byte[] macData = null;
    /**
     * One copy buffer shared by all three key loaders; busy ensures only one load reads it at a
     * time.
     */
    private byte[] keyData = null;
    /**
     * 1 for magnetic cards and 0 for IC cards, chosen in getEncPinblock and passed to getPinBlock
     * by its worker.
     */
    private int keyType = 0;
    
    /**
     * Turns BlueManager's scan and connection callbacks, which may arrive on any thread, into
     * handler messages, so search and open listeners run on the handler's thread. A scan state of
     * 1 posts 1063, a scan state of 0 posts 1064, and any other scan state is only logged.
     */
    private ConnectionCallback blueStateListener = new ConnectionCallback() {
        @Override
        public void onScanState(int paramInt, DeviceInfo2 paramBTBasePlusInfo) {
            BleLog.debug(TAG,"state::"+paramInt);
            if (paramInt == 1) {
                if (handler != null) {
                	// The device must be stored before the message is sent, because the 1063 case
                	// reads currentDevice rather than anything carried in the message.
                	currentDevice = paramBTBasePlusInfo;
                    handler.sendEmptyMessage(1063);
                }
            } else if (paramInt == 0) {
                if (handler != null) {
                    handler.sendEmptyMessage(1064);
                }
            }
        }

        @Override
        public void onConnectionState(int paramInt, DeviceInfo2 paramBTBasePlusInfo) {
            BleLog.debug(TAG,"state::"+paramInt);
            // 0: connection failed, 1: connected, anything else: disconnected
            if (paramInt == 0) {
                if (handler != null) {
                    handler.sendEmptyMessage(1002);
                }
            } else if (paramInt == 1) {
                if (handler != null) {
                    handler.sendEmptyMessage(1001);
                }
            } else {
                if (handler != null) {
                    handler.sendEmptyMessage(1004);
                }
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs the controller, and every listener callback fired from here runs on that thread.
     * Message codes are one numbering and listener error codes are another; for example, message
     * 1002 reports error 1003 to the open listener.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Connection established: the open listener hears success and the channel is
                // released for commands.
                case 1001:
                    notifyOpenSuccess();
                    busy = false;
                    break;
                case 1002:
                    busy = false;
                    openListener.onError(1003, "设备连接失败");
                    break;
                case 1003:
                    busy = false;
                    openListener.onError(1002, "设备没有连接");
                    break;
                // Disconnected: the close listener is called before resetState, because resetState
                // sets closeListener to null along with every other slot and all session data.
                case 1004:
                    busy = false;
                    BleLog.debug(TAG, "DcConstant.STATE_DISCONNECTED");
                    if (closeListener != null) {
                        closeListener.onClosed();
                    }
                    resetState();
                    break;
                // Reply to startSwiper's startReadCard; busy is cleared before parsing, so
                // dealOpenDevice sees busy set only if another command has started since.
                case 1014:
                    busy = false;
                    dealOpenDevice(responseMap);
                    break;
                // Runs the same card-number read as getPanPlain on a new thread and feeds its
                // result to 1022.
                case 1021:
                    busy = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            responseMap = blueManager.getCardNumber();
                            handler.sendEmptyMessage(1022);
                        }
                    }).start();
                    break;
                // On a good parse the card is treated as magnetic and the PAN is delivered. Only
                // CARDNUMBER is cleared afterwards, so the track fields stay cached for a later
                // getTrackDataPlain.
                case 1022:
                    busy = false;
                    cachedMap = getCardNumberTlv(responseMap);
                    if (cachedMap != null) {
                    	cardType = 0x01;
                        String str_cardNumber = cachedMap.get("CARDNUMBER");
                        panListener.onResult(str_cardNumber);
                        cachedMap.put("CARDNUMBER", null);
                    }
                    break;
                // cancelReadCard runs on its own thread so the handler thread is not held by the
                // call. This case leaves busy untouched; the interrupted command's own result case
                // is what clears it.
                case 1024:
                    pollThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            blueManager.cancelReadCard();
                        }
                    });
                    pollThread.start();
                    break;
                // PBOC result: the map is marked as IC, track 2, expiry and card sequence go to
                // pbocListener, then the decoded tag 55 data goes to pbocCardListener. Card number
                // and tracks are cleared afterwards, so the plain getters go back to the device,
                // while EXPIRED, CRDSQN and ICDATA remain in the map.
                case 1026:
                    busy = false;
                    cachedMap = dealPbocTransTlv(responseMap);
                    if (cachedMap != null) {
                        cardType = 0x02;
                        cachedMap.put("ICCARDFLAG", "01");
                        TrackInfo trackinfo = new TrackInfo();
                        trackinfo.setTrack2(cachedMap.get("TRACK2"));
                        trackinfo.setExpired(cachedMap.get("EXPIRED"));
                        trackinfo.setCardSequence(cachedMap.get("CRDSQN"));
                        pbocListener.onResult(trackinfo);
                        // ICDATA is a hex string in the parsed map, and the card listener receives
                        // it as raw bytes.
                        byte[] icData = BleLog.hexToBytes(cachedMap.get("ICDATA"));
                        IcCardData icData2 = new IcCardData();
                        icData2.setData(icData);
                        pbocCardListener.onResult(icData2);
                        cachedMap.put("CARDNUMBER", null);
                        cachedMap.put("TRACK1", null);
                        cachedMap.put("TRACK2", null);
                        cachedMap.put("TRACK3", null);
                    }
                    break;
                // Reply to onlineDataProcess, parsed into an OnlineResponse for the online
                // callback.
                case 1028:
                	busy = false;
                	dealPbocTransTwoTlv(responseMap);
                	break;
                // Reply to getEncPinblock's getPinBlock.
                case 1044:
                    busy = false;
                    dealPinBlock(responseMap);
                    break;
                // Reply to calcMac.
                case 1050:
                    busy = false;
                    dealMacTlv(responseMap);
                    break;
                // Each found device becomes a new DeviceInfo with link type BLUETOOTH and the name
                // and address from currentDevice, and it also replaces connectedDevice.
                case 1063:
                    BleLog.debug(TAG, "DcConstant.STATE_SCAN_SUCCESS");
                    connectedDevice = new DeviceInfo();
                    connectedDevice.setLinkType("BLUETOOTH");
                    connectedDevice.setName(currentDevice.getName());
                    connectedDevice.setAddress(currentDevice.getAddress());
                    if (searchListener != null) {
                        searchListener.onDeviceFound(connectedDevice);
                    } else {
                        BleLog.error(TAG, "mDeviceSearchListener == null");
                    }
                    break;
                case 1064:
                    BleLog.debug(TAG, "DcConstant.STATE_SCAN_OVER");
                    if (searchListener != null) {
                        searchListener.onSearchFinished();
                    }
                    break;
                // Cases 1065 to 1070 come in pairs for the PIN, MAC and master key loaders: the
                // lower code of each pair is success and the higher one reports error 2008.
                case 1065:
                    busy = false;
                    pinKeyListener.onSuccess();
                    break;
                case 1066:
                    busy = false;
                    pinKeyListener.onError(2008, "导入PinKey失败");
                    break;
                case 1067:
                    busy = false;
                    macKeyListener.onSuccess();
                    break;
                case 1068:
                    busy = false;
                    macKeyListener.onError(2008, "导入MacKey失败");
                    break;
                case 1069:
                    busy = false;
                    masterKeyListener.onSuccess();
                    break;
                case 1070:
                    busy = false;
                    masterKeyListener.onError(2008, "导入MainKey失败");
                    break;
                // Reply to getTrackDataPlain. A good parse marks the card as magnetic and delivers
                // tracks 1 to 3, then clears only the track fields, so CARDNUMBER stays available
                // to getPanPlain.
                case 1072:
                	busy = false;
                    cachedMap = getTrackInfoTlv(responseMap);
                    if (cachedMap != null) {
                    	cardType = 0x01;
                    	BleLog.debug(TAG, "before->mGetTrackDataPlainListener.onGetTrackDataPlainListener");
                    	trackListener.onResult(cachedMap.get("TRACK1"), cachedMap.get("TRACK2"), cachedMap.get("TRACK3"));
                        cachedMap.put("TRACK1", null);
                        cachedMap.put("TRACK2", null);
                    	cachedMap.put("TRACK3", null);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * With a null context it logs and returns, leaving blueManager null. Otherwise it takes the
     * shared BlueManager from getInstance, passing the application context and this controller's
     * connection callback.
     */
    public SwiperController(Context paramContext) {
        if (paramContext == null) {
            BleLog.error(TAG, "ctx is null");
            return;
        }

        // Passing getApplicationContext ties the shared manager to the application rather than to
        // the caller's context object.
        blueManager = BlueManager.getInstance(paramContext.getApplicationContext(),
                blueStateListener);
    }
    
    /**
     * Interprets the startReadCard reply. The status under key "0000" maps "0001" to error 1006,
     * "0002" to 1007 and "0006" to 3008. Any other status counts as success, and the first
     * character of tag "01" is compared by char code: 0x02 reports an IC card, 0x01 a magnetic
     * card, and anything else reports error 1. It returns at once when no swipe listener is set.
     */
    private void dealOpenDevice(Map<String, String> resMap) {
        BleLog.debug(TAG,"dealOpenDevice...20160623_1538");
        if (swipeListener == null) {
            return;
        }

        if (responseMap == null) {
            BleLog.debug(TAG,"dealOpenDevice...resMap is null");
            swipeListener.onError(1006, "返回数据为空");
            return;
        } else {
            String str_state = resMap.get("0000");
            if ("0001".equals(str_state)) {
                BleLog.error(TAG, "TRADE_VALUE_EXCEPTION_ERROR");
                swipeListener.onError(1006, "返回数据为空");
            } else if ("0002".equals(str_state)) {
                BleLog.error(TAG, "TRADE_VALUE_EXCEPTION_OUTTIME");
                swipeListener.onError(1007, "通讯超时");
            } else if ("0006".equals(str_state)) {
                BleLog.error(TAG, "TRADE_VALUE_CANCLETRADE_FROM_APP");
                swipeListener.onError(3008, "交易取消");
            } else {
                BleLog.debug(TAG,"state = TRADE_VALUE_SUCCESS");
                String v1 = "";
                BleLog.debug(TAG,"isCancleTrade != true");
                v1 = resMap.get("01");
                BleLog.debug(TAG,"tMap.get(01)->" + resMap.get("01"));
                if (v1 != null) {
                    if (v1.charAt(0) == 0x02) {
                    	// While busy is set again, the detection is only logged and the swipe
                    	// listener hears nothing.
                    	if (!busy) {
                    		BleLog.debug(TAG,"ic卡：v1.charAt(0) == 0x02");
                        	cardType = 0x02;
                    		swipeListener.onCardDetected(CardType.IC_CARD);
                    	} else {
                    		BleLog.error(TAG,"isTransfering :(..");
                    	}
                    } else if (v1.charAt(0) == 0x01) {
                    	if (!busy) {
                        	cardType = 0x01;
                    		BleLog.debug(TAG,"磁条卡：v1.charAt(0) == 0x01");
                    		swipeListener.onCardDetected(CardType.MAGNETIC_CARD);
                        } else {
                    		BleLog.error(TAG,"isTransfering :(..");
                    	}
                    } else {
                    	BleLog.debug(TAG,"tMap.get(01)->" + resMap.get("01"));
                        swipeListener.onError(1, "等待刷卡失败");
                    }
                } else {
                	BleLog.error(TAG,"tMap.get(1) failed");
                }
            }
        }
    }

    /**
     * Parses a card-number reply into a map for the 1072 case and reports errors to trackListener,
     * returning null after any error. Status "0001", "0002", "0003" and "0005" map to 1006, 1007,
     * 4001 and 2005. Tag "01" must be absent or "00", and tags "04" and "06" are required,
     * otherwise 4003. Tag "08" equal to "00" or "FF" gives 4002. Tags "0A" and "0B" become TRACK2
     * and TRACK3 with their lengths. TRACK1 is never stored, so the track listener receives null
     * for track 1.
     */
    private Map<String, String> getTrackInfoTlv(Map<String, String> resMap) {
        Map<String, String> returnValue = new HashMap<String, String>();
        BleLog.debug(TAG,"getTrackInfoTLV...");
        String str_state = resMap.get("0000");
        if ("0001".equals(str_state)) {
            trackListener.onError(1006, "返回数据为空");
            returnValue = null;
        } else if ("0002".equals(str_state)) {
            trackListener.onError(1007, "通讯超时");
            returnValue = null;
        } else if ("0003".equals(str_state)) {
            trackListener.onError(4001, "磁条卡操作错误");
            returnValue = null;
        } else if ("0005".equals(str_state)) {
            trackListener.onError(2005, "复合卡，请插入IC卡");
            returnValue = null;
        } else {
            String v1 = resMap.get("01");
            BleLog.error(TAG, "getTrackInfoTLV. v1 = " + v1);
            if (v1 != null && "00".equals(v1) == false) {
            	if (trackListener != null) {
            		BleLog.error(TAG, "00.equals(v1)");
            		trackListener.onError(4003, "读卡号错误");
            	} else {
            		BleLog.error(TAG, "mGetTrackDataPlainListener is null");
            	}
                returnValue = null;
            } else {
                String str_random = resMap.get("04");
                if (str_random != null) {
                	returnValue.put("RANDOM", str_random);
                    String cardPan = resMap.get("05");
                    if (cardPan != null) {
                    	// Every 'F' character is removed, not only trailing padding; for example
                    	// "1234FF" becomes "1234".
                    	cardNumber = cardPan.replaceAll("F", "");
                        if (cardNumber == null) {
                            trackListener.onError(4003, "读卡号错误");
                            return null;
                        }
                        returnValue.put("CARDNUMBER", cardNumber);
                    }
                    String exp_date = resMap.get("06");
                    if (exp_date != null) {
                    	returnValue.put("EXPIRED", exp_date);
                        String track2_length = resMap.get("08");
                        // Tag "08" of "00" or "FF" rejects the read; a missing tag "08" passes.
                        if (track2_length != null && (track2_length != null && ("00".equals(track2_length) || "FF".equals(track2_length)))) {
                        	trackListener.onError(4002, "读卡二磁道错误");
                            returnValue = null;
                        } else {
                            String track2_log = resMap.get("09");
                            if (track2_log != null) {
                                if (track2_log != null) {
                                    if ("00".equals(track2_log) == false) {
                                        if ("FF".equals(track2_log)) {

                                        }
                                    }
                                }
                            }
                            // Tracks are stored only when non-empty, and the length is the
                            // character count of the string, so a 37-character track 2 records
                            // TRACK2LENGTH "37".
                            String str_TRACK2_should = resMap.get("0A");
                            if (str_TRACK2_should != null) {
                                if (str_TRACK2_should.length() > 0) {
                                	returnValue.put("TRACK2", str_TRACK2_should);
                                	returnValue.put("TRACK2LENGTH", String.valueOf(str_TRACK2_should.length()));
                                }
                            }
                            String str_TRACK3_should = resMap.get("0B");
                            if (str_TRACK3_should != null) {
                                if (str_TRACK3_should.length() > 0) {
                                	returnValue.put("TRACK3", str_TRACK3_should);
                                	returnValue.put("TRACK3LENGTH", String.valueOf(str_TRACK3_should.length()));
                                }
                            }
                            // Magnetic results are always flagged as needing a PIN and as not
                            // coming from an IC card.
                            returnValue.put("NEEDPIN", "01");
                            returnValue.put("ICCARDFLAG", "00");
                        }
                    } else {
                    	trackListener.onError(4003, "读卡号错误");
                        returnValue = null;
                    }
                } else {
                	if (trackListener != null) {
                		trackListener.onError(4003, "读卡号错误");
                	} else {
                		BleLog.error(TAG, "mGetTrackDataPlainListener is null");
                	}
                    returnValue = null;
                }
            }
        }
        return returnValue;
    }

    /**
     * Same tag rules and status mapping as getTrackInfoTlv, with errors reported to panListener
     * instead; the map it returns feeds the 1022 case and the cache that getTrackDataPlain reads.
     */
    private Map<String, String> getCardNumberTlv(Map<String, String> resMap) {
        Map<String, String> returnValue = new HashMap<String, String>();
        BleLog.debug(TAG, "getUPCardNumberTLV...");
        String str_state = resMap.get("0000");
        if ("0001".equals(str_state)) {
            panListener.onError(1006, "返回数据为空");
            returnValue = null;
        } else if ("0002".equals(str_state)) {
        	panListener.onError(1007, "通讯超时");
            returnValue = null;
        } else if ("0003".equals(str_state)) {    
        	panListener.onError(4001, "磁条卡操作错误");
            returnValue = null;
        } else if ("0005".equals(str_state)) {
        	panListener.onError(2005, "复合卡，请插入IC卡");
            returnValue = null;
        } else {
            String v1 = resMap.get("01");
            BleLog.error(TAG, "getUPCardNumberTLV. v1 = " + v1);
            if (v1 != null && "00".equals(v1) == false) {
            	if (panListener != null) {
            		BleLog.error(TAG, "00.equals(v1)");
            		panListener.onError(4003, "读卡号错误");
            	} else {
            		BleLog.error(TAG, "mGetPANListener is null");
            	}
                returnValue = null;
            } else {
                String str_random = resMap.get("04");
                if (str_random != null) {
                	returnValue.put("RANDOM", str_random);
                    String cardPan = resMap.get("05");
                    if (cardPan != null) {
                    	// As in the track parser, every 'F' in tag "05" is dropped before the
                    	// number is stored.
                    	cardNumber = cardPan.replaceAll("F", "");
                        if (cardNumber == null) {
                            panListener.onError(4003, "读卡号错误");
                            return null;
                        }
                        returnValue.put("CARDNUMBER", cardNumber);
                    }
                    String exp_date = resMap.get("06");
                    if (exp_date != null) {
                    	returnValue.put("EXPIRED", exp_date);
                        String track2_length = resMap.get("08");
                        if (track2_length != null && (track2_length != null && ("00".equals(track2_length) || "FF".equals(track2_length)))) {
                        	panListener.onError(4002, "读卡二磁道错误");
                            returnValue = null;
                        } else {
                            String track2_log = resMap.get("09");
                            if (track2_log != null) {
                                if (track2_log != null) {
                                    if ("00".equals(track2_log) == false) {
                                        if ("FF".equals(track2_log)) {

                                        }
                                    }
                                }
                            }
                            String str_TRACK2_should = resMap.get("0A");
                            if (str_TRACK2_should != null) {
                                if (str_TRACK2_should.length() > 0) {
                                	returnValue.put("TRACK2", str_TRACK2_should);
                                	returnValue.put("TRACK2LENGTH", String.valueOf(str_TRACK2_should.length()));
                                }
                            }
                            String str_TRACK3_should = resMap.get("0B");
                            if (str_TRACK3_should != null) {
                                if (str_TRACK3_should.length() > 0) {
                                	returnValue.put("TRACK3", str_TRACK3_should);
                                	returnValue.put("TRACK3LENGTH", String.valueOf(str_TRACK3_should.length()));
                                }
                            }
                            returnValue.put("NEEDPIN", "01");
                            returnValue.put("ICCARDFLAG", "00");
                        }
                    } else {
                    	panListener.onError(4003, "读卡号错误");
                        returnValue = null;
                    }
                } else {
                	if (panListener != null) {
                		panListener.onError(4003, "读卡号错误");
                	} else {
                		BleLog.error(TAG, "mGetPANListener is null");
                	}
                    returnValue = null;
                }
            }
        }
        return returnValue;
    }

    /**
     * Status "0001" and "0002" map to 1006 and 1007; any other status has tag "01" hex-decoded
     * into the MAC bytes handed to the callback.
     */
    private void dealMacTlv(Map<String, String> resMap) {
        BleLog.debug(TAG,"dealMacTLV...");
        String str_state = resMap.get("0000");
        if ("0001".equals(str_state)) {
            macListener.onError(1006, "返回数据为空");
        } else if ("0002".equals(str_state)) {
            macListener.onError(1007, "通讯超时");
        } else {
            String v2 = resMap.get("01");
            byte[] mac = BleLog.hexToBytes(v2);
            macListener.onResult(mac);
        }
    }

    /**
     * Same status handling as the MAC parser; tag "01" is hex-decoded into the encrypted PIN block
     * bytes.
     */
    private void dealPinBlock(Map<String, String> resMap) {
        BleLog.debug(TAG,"dealPinBlock...");
        String str_state = resMap.get("0000");
        if ("0001".equals(str_state)) {
            pinBlockListener.onError(1006, "返回数据为空");
        } else if ("0002".equals(str_state)) {
            pinBlockListener.onError(1007, "通讯超时");
        } else {
            String str_pinBlock = resMap.get("01");
            byte[] pinBlock = BleLog.hexToBytes(str_pinBlock);
            pinBlockListener.onResult(pinBlock);
        }
    }

    /**
     * 拆分有IC卡的PBOC交易的终端信息
     */
    private Map<String, String> dealPbocTransTlv(Map<String, String> resMap) {
        // Parses the PBOC reply, returning null after reporting an error to pbocListener. Status
        // "0001", "0002" and "0003" map to 1006, 1007 and 4001. Track 2 comes from tag "57", the
        // PAN from "5A", the card sequence from "5F34" and the expiry from "5F24". Tag "DF75"
        // decides the outcome. When DF75 is absent, the map is returned without ICDATA or NEEDPIN.
        BleLog.debug(TAG,"dealPBOCTransTLV...");
        Map<String, String> returnValue = new HashMap<String, String>();
        String str_state = resMap.get("0000");
        if ("0001".equals(str_state)) {
            pbocListener.onError(1006, "返回数据为空");
            returnValue = null;
        } else if ("0002".equals(str_state)) {
            pbocListener.onError(1007, "通讯超时");
            returnValue = null;
        } else if ("0003".equals(str_state)) {
            pbocListener.onError(4001, "卡操作错误");
            returnValue = null;
        } else {
            /**
             * 二磁道
             */
            String str_track_2 = resMap.get("57");
            // Track 2 is mandatory here: without tag "57" the whole result is rejected with 4002.
            if (str_track_2 != null) {
            	returnValue.put("TRACK2LENGTH", String.valueOf(str_track_2.length()));
                returnValue.put("TRACK2", str_track_2);
            } else {
                pbocListener.onError(4002, "读二磁道错误");
                returnValue = null;
                return returnValue;
            }
            /**
             * 卡号
             */
            String cardPan = resMap.get("5A");
            // A PAN is optional, but if present it must still hold characters after the 'F's are
            // removed; "FFFF" becomes empty and is rejected with 4003.
            if (cardPan != null) {
                cardNumber = cardPan.replaceAll("F", "");
                if (cardNumber == null || "".equals(cardNumber)) {
                    pbocListener.onError(4003, "读卡号错误");
                    returnValue = null;
                    return returnValue;
                }
                returnValue.put("CARDNUMBER", cardNumber);
            }
            /**
             * 序列号
             */
            String str_cardSerial = resMap.get("5F34");
            // A missing or empty sequence number or expiry is stored as "00", so the TrackInfo
            // built in the 1026 case never receives null for these two fields.
            if (str_cardSerial != null && "".equals(str_cardSerial) == false) {
            	returnValue.put("CRDSQN", str_cardSerial);
            } else {
            	returnValue.put("CRDSQN", "00");
            }
            /**
             * 有效期
             */
            String exp_date = resMap.get("5F24");
            if (exp_date != null && "".equals(exp_date) == false) {
            	returnValue.put("EXPIRED", exp_date);
            } else {
            	returnValue.put("EXPIRED", "00");
            }
            /**
             * 结果标志
             */
            String str_region = resMap.get("DF75");
            if (str_region != null) {
                // "09" keeps tag 55 as received and requires a PIN. "03" re-encodes tag 55 through
                // bytes, so ICDATA takes the form toHex produces, and requires no PIN. "02" maps
                // to 3002 and "05" maps to 30031. Every other value maps to 3004.
                if ("09".equals(str_region) == true) {

                    String str_icdata = resMap.get("55");
                    BleLog.debug(TAG, "region_55_Str length::" + (str_icdata != null ? str_icdata.length() : 0));
                    returnValue.put("ICDATA", str_icdata);
                    returnValue.put("NEEDPIN", "01");
                } else if ("03".equals(str_region) == true) {
                    String str_icdata = resMap.get("55");
                    BleLog.debug(TAG, "region_55_Str length::" + (str_icdata != null ? str_icdata.length() : 0));
                    returnValue.put("ICDATA", new String(BleLog.toHex(BleLog.hexToBytes(str_icdata))));
                    returnValue.put("NEEDPIN", "00");
                } else if ("02".equals(str_region) == true) {
                    pbocListener.onError(3002, "交易决绝");
                    returnValue = null;
                } else if ("05".equals(str_region) == true) {
                    pbocListener.onError(30031, "服务不允许");
                    returnValue = null;
                } else {
                    pbocListener.onError(3004, "交易异常");
                    returnValue = null;
                }
            }
        }
        return returnValue;
    }

    /**
     * Status "0001" and "0002" map to 1006 and 1007; otherwise the value under key "cardReturn" is
     * wrapped in an OnlineResponse and delivered.
     */
    private void dealPbocTransTwoTlv(Map<String, String> resMap) {
        BleLog.debug(TAG,"dealPBOCTransTwoTLV...");
        String str_state = resMap.get("0000");
        if ("0001".equals(str_state)) {
        	onlineListener.onError(1006, "返回数据为空");
        } else if ("0002".equals(str_state)) {
        	onlineListener.onError(1007, "通讯超时");
        } else {
            OnlineResponse onlineResponse = new OnlineResponse();
            String str_cardReturn = resMap.get("cardReturn");
            onlineResponse.setCardReturn(str_cardReturn);
            onlineListener.onResult(onlineResponse);
        }
    }

    /**
     * Only queues 1024, so the cancel thread starts when the handler processes the message. When
     * the caller is already on the handler's thread, that happens after the caller returns.
     */
    private void sendStartPoll() {
        handler.sendEmptyMessage(1024);
    }

    private void cancelSwipe() {
        BleLog.debug(TAG,"enter cancleSwipe...");
        sendStartPoll();
    }

    /**
     * Reached only from the 1001 case, after a connection has been reported.
     */
    private void notifyOpenSuccess() {
        openListener.onSuccess();
    }
    
    /**
     * Clears every static listener slot and the per-session data, and sets busy to false so the
     * next session can start commands. cardType, transactionType, swipeTimeout, keyType and
     * currentDevice keep their values.
     */
    private void resetState() {
        searchListener = null;
        connectedDevice = null;
        openListener = null;
        closeListener = null;
        handlerListener = null;
        cancelListener = null;
        deviceInfoListener = null;
        userDataListener = null;
        swipeListener = null;
        panListener = null;
        pinBlockListener = null;
        trackListener = null;
        pbocListener = null;
        pbocCardListener = null;
        onlineListener = null;
        macListener = null;
        masterKeyListener = null;
        pinKeyListener = null;
        macKeyListener = null;
        
        responseMap = null;
        cachedMap = null;
        busy = false;
        authorizedAmount = null;
        cardNumber = null;
        onlineField1 = null;
        onlineField2 = null;
        macData = null;
        keyData = null;
        pollThread = null;
    }
    
    /**
     * Scan results already queued as 1063 or 1064 are still delivered after this call.
     */
    public void stopSearchDevice() {
        BleLog.debug(TAG, "stopSearchDev");
        blueManager.stopSearch();
    }
    
    /**
     * Unlike the other commands, this runs on the caller's thread and blocks until BlueManager
     * returns, and the listener fires before the method returns. Index 0 reads user data and
     * reports tag "01"; index 1 reads key data and reports tag "06". Any other index gets error
     * 1001.
     */
    public void getUserData(int index, DeviceInfoListener paramDeviceInfoListener, int paramInt) {
        BleLog.debug(TAG,"getDeviceInfo");
        deviceInfoListener = paramDeviceInfoListener;
        if (blueManager.isConnected() == false) {
        	deviceInfoListener.onError(1002, "设备没有连接");
        	return;
        }
        if (busy == true) {
        	deviceInfoListener.onError(1005, "设备正在通信中");
            return ;
        } 
        if (index != 0 && index != 1) {
            BleLog.debug(TAG,"getUserData...resMap is null");
            deviceInfoListener.onError(1001,"参数错误");
            return ;
        }
        // busy is held only around the blocking read, so it is clear again before any listener
        // call.
        busy = true;
        Map<String, String> resMap = null;
        if (index == 0) {
        	resMap = blueManager.readUserData(index);
        } else if (index == 1) {
        	resMap = blueManager.readKeyData();
        }
        busy = false;
        // A null reply from BlueManager is reported with the same 1001 code as a bad index.
        if (resMap == null) {
            BleLog.debug(TAG, "getUserData...resMap is null");
            deviceInfoListener.onError(1001, "参数错误");
            return ;
        }
        String str_state = resMap.get("0000");
        if ("0001".equals(str_state)) {
        	deviceInfoListener.onError(1006, "返回数据为空");
        } else if ("0002".equals(str_state)) {
        	deviceInfoListener.onError(1007, "通讯超时");
        } else if (index == 0) {
        	String id = resMap.get("01");
        	deviceInfoListener.onResult(id);
        } else if (index == 1) {
        	String publicKey = resMap.get("06");
        	deviceInfoListener.onResult(publicKey);
        }
    }
    
    /**
     * Blocking like getUserData: busy is set and cleared around the call on the caller's thread.
     * The index is shifted by one before it reaches BlueManager, so index 0 writes slot 1. A true
     * result gives onSuccess and a false one gives error 1004.
     */
    public void writeUserData(int index, String data, UserDataListener paramUserDataListener, int paramInt2) {
        BleLog.debug(TAG, "getDeviceInfo");
        userDataListener = paramUserDataListener;
        if (blueManager.isConnected() == false) {
        	userDataListener.onError(1002, "设备没有连接");
            return ;
        }
        if (busy == true) {
        	userDataListener.onError(1005, "设备正在通信中");
            return ;
        }
        busy = true;
        boolean isOk = blueManager.writeUserData(index + 1, data);
        busy = false;
        if (isOk == true) {
        	userDataListener.onSuccess();
        } else {
        	userDataListener.onError(1004, "写用户数据失败");
        }
    }
    
    /**
     * A null listener is only logged. A CardType other than the three handled values leaves
     * cardType unchanged. The worker calls startReadCard with the stored cardType and timeout,
     * then posts 1014, whose case reports the detected card type through the swipe listener.
     */
    public void startSwiper(CardType paramCardType, String authorizedAmount, String currencyCode, int waitTimes, SwipeListener paramSwipeListener) {
        BleLog.debug(TAG, "enter startSwiper ......");
        if (paramSwipeListener == null) {
        	BleLog.error(TAG, "listener == null");
        	return;
        }
        swipeListener = paramSwipeListener;
        if (blueManager.isConnected() == false) {
        	swipeListener.onError(1002, "设备没有连接");
            return;
        }
        if (busy == true) {
        	swipeListener.onError(1005, "设备正在通信中");
            return ;
        }
        /**
         * 磁条卡
         */
        if (paramCardType == CardType.MAGNETIC_CARD) {
            cardType = 0x01;
        } else if (paramCardType == CardType.IC_CARD) {
            cardType = 0x02;
        } else if (paramCardType == CardType.MAGNETIC_IC_CARD) {
            cardType = 0x03;
        }
        swipeTimeout = waitTimes;
        // The stored amount is what startPboc later compares against; for example, a null or empty
        // amount here stores "000000000000", and startPboc must then be given exactly that string.
        if (authorizedAmount != null && "".equals(authorizedAmount) == false) {
            this.authorizedAmount = authorizedAmount;
        } else {
            this.authorizedAmount = "000000000000";
        }
        busy = true;
        new Thread(new Runnable() {
			@Override
			public void run() {
				// If blueManager is null the worker clears busy itself, because no message is
				// posted and no handler case will clear it.
				if (blueManager != null) {
					responseMap = blueManager.startReadCard(cardType, swipeTimeout);
					BleLog.debug(TAG,"startCSwiper end......");
					handler.sendEmptyMessage(1014);
				} else {
					busy = false;
					BleLog.error(TAG, "startCSwiper... m_blueManager is null");
				}
			}
		}).start();
    }
    
    /**
     * The cancel is only queued, while disconnect is called at once. The close listener is called
     * later from the 1004 case once BlueManager reports the disconnect.
     */
    public void closeDevice(CloseListener paramCloseListener) {
        BleLog.debug(TAG, "closeDevice");
        closeListener = paramCloseListener;
        cancelSwipe();
        blueManager.disconnect();
    }
    
    /**
     * A null device or listener is only logged. Otherwise connect is called with the device
     * address and 20000L, and the outcome arrives as message 1001 or 1002.
     */
    public void openDevice(DeviceInfo paramDeviceInfo, OpenListener paramOpenListener) {
    	BleLog.debug(TAG,"openDevice");
        if (paramDeviceInfo == null || paramOpenListener == null) {
        	BleLog.error(TAG, "param is null");
            return ;
        }
        openListener = paramOpenListener;
        connectedDevice = paramDeviceInfo;
        blueManager.connect(connectedDevice.getAddress(), 20000L);
    }
    
    /**
     * Each found device is reported through 1063 and the end of the scan through 1064.
     */
    public void startSearchDevice(SearchListener paramSearchListener, boolean paramBoolean1, boolean paramBoolean2, long paramLong) {
        BleLog.debug(TAG, "startSearchDev");
        searchListener = paramSearchListener;
        blueManager.startSearch();
    }

    /**
     * When a PAN is still cached it is delivered at once on the caller's thread and cleared from
     * the cache; otherwise a worker reads the card number from the device and the 1022 case parses
     * and delivers it.
     */
    public void getPanPlain(final PanListener paramPanListener) {
        BleLog.debug(TAG, "enter getPANPlain ......");
        this.panListener = paramPanListener;
        if (blueManager.isConnected() == false) {
        	panListener.onError(1002, "设备没有连接");
            return;
        }
        if (busy == true) {
        	panListener.onError(1005, "设备正在通信中");
            return ;
        }
        if (cachedMap == null || cachedMap.get("CARDNUMBER") == null) {
        	busy = true;
            new Thread(new Runnable() {
				@Override
				public void run() {
					responseMap = blueManager.getCardNumber();	//acquire PAN
					handler.sendEmptyMessage(1022);		//notify UI
				}
			}).start();
		} else {
            String str_cardNumber = cachedMap.get("CARDNUMBER");
            panListener.onResult(str_cardNumber);
            cachedMap.put("CARDNUMBER", null);
		}
    }
    
    /**
     * The cache is judged by TRACK2 alone. After a getPanPlain read, the track fields are still
     * cached, so this call can return them without touching the device.
     */
    public void getTrackDataPlain(TrackDataListener paramTrackDataListener) {
        BleLog.debug(TAG, "enter getTrackDataPlain ......");
        if (paramTrackDataListener == null) {
        	BleLog.error(TAG, "listener == null");
            return;
        }
        trackListener = paramTrackDataListener;
        if (blueManager.isConnected() == false) {
        	trackListener.onError(1002, "设备没有连接");
            return;
        }
        if (busy) {
        	trackListener.onError(1005, "设备正在通信中");
        	return;
        }
        // A cache miss reads through getCardNumber, the same device call that getPanPlain uses,
        // but the reply is parsed by getTrackInfoTlv in the 1072 case.
        if (cachedMap == null || cachedMap.get("TRACK2") == null) {
        	busy = true;
        	new Thread(new Runnable() {
				@Override
				public void run() {
					BleLog.debug(TAG, "enter getTrackDataPlain, mBlueManager.getCardNumber().");
					responseMap = blueManager.getCardNumber();	//acquire PAN
					handler.sendEmptyMessage(1072);		//notify UI
				}
			}).start();
        } else {
        	String str_track1 = cachedMap.get("TRACK1");
        	String str_track2 = cachedMap.get("TRACK2");
        	String str_track3 = cachedMap.get("TRACK3");
            trackListener.onResult(str_track1, str_track2, str_track3);
            cachedMap.put("TRACK1", null);
            cachedMap.put("TRACK2", null);
            cachedMap.put("TRACK3", null);
            BleLog.debug(TAG, "enter getTrackDataPlain, read cardInfos buffer. Now return.");
        }
    }

	/**
	 * Checks run in order. Connection and busy errors go to pbocListener, and a null parameter is
	 * only logged. Amount and transaction-type errors, all code 1001, go to pbocCardListener. The
	 * worker sends the stored authorizedAmount, which the checks have made equal to the
	 * parameter's, and posts 1026.
	 */
	public void startPboc(StartPbocParam startPBOCParam, PbocListener startPBOCListener, PbocCardListener startPBOCCardListener) {
		BleLog.debug(TAG, "enter startPBOC ......");
		pbocListener = startPBOCListener;
		pbocCardListener = startPBOCCardListener;
		if (blueManager.isConnected() == false) {
			pbocListener.onError(1002, "设备没有连接");
            return;
        }
		if (busy) {
			pbocListener.onError(1005, "设备正在通信中");
			return;
		}
		if (startPBOCParam == null) {
			BleLog.error(TAG, "startPBOCParam is null");
			return;
		}
		// The equality test runs before the length test, so an amount that differs from
		// startSwiper's is reported as a mismatch even when its length is also wrong. For example,
		// "000000000100" passes both tests only if startSwiper was given that same string.
		if (authorizedAmount == null || !authorizedAmount.equals(startPBOCParam.authorizedAmount)) {
		    BleLog.error(TAG, "mAmount != startPBOCParam.authorizedAmount");
		    pbocCardListener.onError(1001,"两次金额输入不一致");
		    return ;
		}
		if (startPBOCParam.authorizedAmount.length() != 12) {
			BleLog.error(TAG,"startPBOCParam.authorizedAmount.length() != 12");
		    pbocCardListener.onError(1001,"金额长度不正确");
		    return ;
		}
        if ((startPBOCParam.transactionType.byteValue() != 2)
            && (startPBOCParam.transactionType.byteValue() != 4)) {
        	BleLog.error(TAG,"mAmount != startPBOCParam.authorizedAmount");
        	BleLog.error(TAG,"startPBOCParam.transactionType::" + startPBOCParam.transactionType);
            pbocCardListener.onError(1001,"交易类型设置不正确");
            return ;
        }
        // The card type is forced to IC, so a later getEncPinblock uses key type 0.
        cardType = 0x02;
        transactionType = startPBOCParam.transactionType.byteValue();
        busy = true;
        new Thread(new Runnable() {
			@Override
			public void run() {
				BleLog.debug(TAG, "dealPBOCStandTrans before..." + String.valueOf(transactionType));
				responseMap = blueManager.startPboc(transactionType, authorizedAmount);
				handler.sendEmptyMessage(1026);
			}
		}).start();
	}
	/**
	 * The body is empty, so calling this has no effect; listener slots are cleared only by
	 * resetState.
	 */
	public void clearListener(ClearListener clearListener) {
		
	}
	/**
	 * The request's track2 and icData are copied into fields before the worker starts, and the
	 * worker posts 1028 with the processOnlineData reply.
	 */
	public void onlineDataProcess(OnlineRequest onlineRequest,OnlineCallback onlineDataListener) {
		BleLog.debug(TAG, "enter onlineDataProcess ......");
		onlineListener = onlineDataListener;
		if (blueManager.isConnected() == false) {
			onlineListener.onError(1002, "设备没有连接");
            return;
        }
        if (busy) {
        	onlineListener.onError(1005, "设备正在通信中");
            return;
        }
        onlineField1 = onlineRequest.track2;
        onlineField2 = onlineRequest.icData;
        busy = true;
        new Thread(new Runnable() {
			@Override
			public void run() {
				responseMap = blueManager.processOnlineData(onlineField1, onlineField2);
				handler.sendEmptyMessage(1028);
			}
		}).start();
	}
	/**
	 * busy stays set until the running command posts its result, so no new command is accepted
	 * before the reader has stopped.
	 */
	public void abort() {
		// Only queues the cancel message; no listener is notified by this call.
		sendStartPoll();
	}
	/**
	 * The key bytes are copied before the worker starts, so the caller may reuse its array. The
	 * worker posts 1067 on success and 1068 on failure.
	 */
	public void loadMacKey(Byte mKeyIndex, byte[] mKey, MacKeyListener macKeyLoadListener) {
		BleLog.debug(TAG, "enter loadMacKey ......");
		macKeyListener = macKeyLoadListener;
		if (blueManager.isConnected() == false) {
			macKeyListener.onError(1002, "设备没有连接");
            return;
        }
        if (busy) {
        	macKeyListener.onError(1005, "设备正在通信中");
            return;
        }
        keyData = new byte[mKey.length];
        System.arraycopy(mKey, 0, keyData, 0, mKey.length);
        busy = true;
        new Thread(new Runnable() {
			@Override
			public void run() {
				if (blueManager.loadMacKey(keyData) == true) {
					handler.sendEmptyMessage(1067);
				} else {
					handler.sendEmptyMessage(1068);
				}
			}
		}).start();
	}
	/**
	 * BlueManager's loadMasterKey is always given 0 as its first argument and null as its third.
	 * The result comes back as 1069 or 1070.
	 */
	public void loadMasterKey(Byte mKeyIndex, byte[] mKey, MasterKeyListener masterKeyLoadListener) {
		BleLog.debug(TAG, "enter loadMasterKey ......");
		masterKeyListener = masterKeyLoadListener;
		if (blueManager.isConnected() == false) {
			masterKeyListener.onError(1002, "设备没有连接");
            return;
        }
        if (busy) {
        	masterKeyListener.onError(1005, "设备正在通信中");
            return;
        }
        keyData = new byte[mKey.length];
        System.arraycopy(mKey, 0, keyData, 0, mKey.length);
        busy = true;
        new Thread(new Runnable() {
			@Override
			public void run() {
				if (blueManager.loadMasterKey(0, keyData, null) == true) {
					handler.sendEmptyMessage(1069);
				} else {
					handler.sendEmptyMessage(1070);
				}
			}
		}).start();
	}
	/**
	 * Same copy-then-load pattern as loadMacKey, with result codes 1065 and 1066.
	 */
	public void loadPinKey(Byte mKeyIndex, byte[] mKey, PinKeyListener pinKeyLoadListener) {
		BleLog.debug(TAG, "enter loadPinKey ......");
		pinKeyListener = pinKeyLoadListener;
		if (blueManager.isConnected() == false) {
			pinKeyListener.onError(1002, "设备没有连接");
            return;
        }
		if (busy) {
			pinKeyListener.onError(1005, "设备正在通信中");
			return;
		}
        keyData = new byte[mKey.length];
        System.arraycopy(mKey, 0, keyData, 0, mKey.length);
        busy = true;
        new Thread(new Runnable() {
			@Override
			public void run() {
				if (blueManager.loadPinKey(keyData) == true) {
					handler.sendEmptyMessage(1065);
				} else {
					handler.sendEmptyMessage(1066);
				}
			}
		}).start();
	}
	/**
	 * The key type follows the last known card type. A magnetic card uses 1 and an IC card uses 0.
	 * Any other type is rejected with 2001; for example, after startSwiper with MAGNETIC_IC_CARD
	 * and no card detected, cardType is still 0x03. The block is formatted by BleUtil, hex-decoded
	 * on the worker, and the reply returns through 1044.
	 */
	public void getEncPinblock(String encPinBlock, PinBlockListener encryptedPinBlockListener) {
		BleLog.debug(TAG, "enter getEncPinblock ......");
		pinBlockListener = encryptedPinBlockListener;
		if (blueManager.isConnected() == false) {
			pinBlockListener.onError(1002, "设备没有连接");
            return;
        }
        if (busy) {
        	pinBlockListener.onError(1005, "设备正在通信中");
            return;
        }
        if (cardType == 0x01) {
        	keyType = 1;
        } else if (cardType == 0x02) {
        	keyType = 0;
        } else {
        	pinBlockListener.onError(2001, "卡类型错误");
        	return;
        }
        final String str_pinBlock = BleUtil.formatPinBlock(encPinBlock);
        busy = true;
        new Thread(new Runnable() {
			@Override
			public void run() {
				responseMap = blueManager.getPinBlock(BleLog.hexToBytes(str_pinBlock), keyType);
				handler.sendEmptyMessage(1044);
			}
		}).start();
	}
	/**
	 * A null input is only logged and the callback hears nothing. Otherwise the data is copied and
	 * calcMac is called with 1 and true around it, and the reply returns through 1050.
	 */
	public void calcMac(byte[] macSourceData, MacCallback macCallback) {
		BleLog.debug(TAG, "enter calcMac ......");
		macListener = macCallback;
		if (blueManager.isConnected() == false) {
			macListener.onError(1002, "设备没有连接");
            return;
        }
        if (busy) {
        	macListener.onError(1005, "设备正在通信中");
            return;
        }
        if (macSourceData == null) {
        	BleLog.error(TAG, "macSourceData == null");
            return;
        }
        macData = new byte[macSourceData.length];
        System.arraycopy(macSourceData, 0, macData, 0, macSourceData.length);
		busy = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				responseMap = blueManager.calcMac(1, macData, true);
				handler.sendEmptyMessage(1050);
			}
		}).start();
	}
	
    /**
     * Asks BlueManager directly and ignores busy, so a connected device may still reject a new
     * command with 1005.
     */
    public boolean isConnected() {
        BleLog.debug(TAG, "isConnected");
        return blueManager.isConnected();
    }
}
