/*
 * Declares the callback interfaces the SDK's readers report to, plus the enums some of them carry.
 * Most extend StatusListener, so every such listener must implement onStatus and also receives
 * onError, which StatusListener forwards to onStatus by default. Many add a default onSuccess or
 * onResult that forwards to the listener's own named method. An implementer can then write only
 * that named method and still receive reports made under the generic name. Several listeners stack
 * this forwarding over two or three levels, so overriding a middle default stops the calls from
 * reaching the method below it.
 */
package com.landicorp.basereader;

import com.landicorp.device.command.CapabilityFlags;
import com.landicorp.device.command.ConfigFlags;
import com.landicorp.device.command.CryptogramResponse;
import com.landicorp.device.command.DeviceInfo2;
import com.landicorp.device.command.DeviceInfo3;
import com.landicorp.device.command.PinConfig;
import com.landicorp.device.command.SelectionResult;
import com.landicorp.device.command.TransactionInfo2;
import com.landicorp.device.command.TransactionParams;
import com.landicorp.device.command.TransactionResponse;

/**
 * All callback interfaces for SDK event notifications
 */
public interface Callbacks {
    /**
     * Stands outside the StatusListener hierarchy, so it gets no onStatus or onError; implementers
     * must supply both onFirst and onSecond, which rules out a lambda.
     */
    interface ActionPair {
        void onFirst();
        void onSecond();
    }

    /**
     * Implementers must write onStart and the inherited onStatus. onSuccess already forwards to
     * onStart, so overriding onSuccess without calling onStart means success reports never reach
     * onStart.
     */
    interface StartListener extends StatusListener {
        void onStart();

        /* BasicReader reports under this name. */
        default void onSuccess() {
            onStart();
        }
    }

    interface ReadyListener extends StatusListener {
        void onReady();

        /* BasicReader reports under this name. */
        default void onSuccess() {
            onReady();
        }
    }

    interface SleepListener extends StatusListener {
        void onSleep();
    }

    interface ConnectListener extends StatusListener {
        void onConnect();
    }

    /**
     * Unlike its neighbours it does not extend StatusListener. onDisconnect is its only abstract
     * method, so a lambda can implement it, and it never receives status or error reports.
     */
    interface DisconnectListener {
        void onDisconnect();
    }

    interface ErrorListener extends StatusListener {
        void onError();
    }

    interface BeginListener extends StatusListener {
        void onBegin();
    }

    interface EndListener extends StatusListener {
        void onEnd();
    }

    interface FailureListener extends StatusListener {
        void onFailure();
    }

    interface CompleteListener extends StatusListener {
        void onComplete();

        /* BasicReader reports under this name. */
        default void onSuccess() {
            onComplete();
        }
    }

    interface CloseListener extends StatusListener {
        void onClose();
    }

    interface OpenListener extends StatusListener {
        void onOpen();
    }

    interface ResumeListener extends StatusListener {
        void onResume();
    }

    interface CancelAllListener extends StatusListener {
        void onCancelAll();
    }

    /**
     * Only CancelListener forwards onSuccess to its own method. CancelAllListener has no such
     * default, so a generic success report cannot be delivered to it.
     */
    interface CancelListener extends StatusListener {
        void onCancel();

        /* BasicReader reports under this name. */
        default void onSuccess() {
            onCancel();
        }
    }

    interface StopListener extends StatusListener {
        void onStop();
    }

    interface IdleListener extends StatusListener {
        void onIdle();
    }

    interface ConfirmListener extends StatusListener {
        void onConfirm();
    }

    /**
     * Declares the same onSuccess signature as ActionListener, but the two types are unrelated. A
     * SuccessListener cannot be passed where an ActionListener is expected, or the other way
     * round.
     */
    interface SuccessListener extends StatusListener {
        void onSuccess();
    }

    interface BusyListener extends StatusListener {
        void onBusy();
    }

    interface TimeoutListener extends StatusListener {
        void onTimeout();
    }

    interface FinishListener extends StatusListener {
        void onFinish();

        /* BasicReader reports under this name. */
        default void onSuccess() {
            onFinish();
        }
    }

    interface WarningListener extends StatusListener {
        void onWarning();
    }

    interface AlarmListener extends StatusListener {
        void onAlarm();
    }

    interface LowBatteryListener extends StatusListener {
        void onLowBattery();
    }

    interface ChargeListener extends StatusListener {
        void onCharge();
    }

    interface ShutdownListener extends StatusListener {
        void onShutdown();
    }

    interface ReleaseListener extends StatusListener {
        void onRelease();
    }

    interface PressListener extends StatusListener {
        void onPress();
    }

    interface SwipeListener extends StatusListener {
        void onSwipe();
    }

    interface InsertListener extends StatusListener {
        void onInsert();
    }

    interface TapListener extends StatusListener {
        void onTap();
    }

    interface RemoveListener extends StatusListener {
        void onRemove();
    }

    interface DetectListener extends StatusListener {
        void onDetect();
    }

    interface PairListener extends StatusListener {
        void onPair(byte[] data1, byte[] data2);
    }

    interface ResetListener extends StatusListener {
        void onReset();

        /* BasicReader reports under this name. */
        default void onSuccess() {
            onReset();
        }
    }

    interface EventListener extends StatusListener {
        void onEvent();

        /* BasicReader reports under this name. */
        default void onSuccess() {
            onEvent();
        }
    }

    // 回调接口定义
    interface ResultListener extends StatusListener {
        void onResult(byte[] data);
    }

    interface PayloadListener extends StatusListener {
        void onPayload(byte[] data);
    }

    interface ChunkListener extends StatusListener {
        void onChunk(byte[] data);
    }

    interface BlockListener extends StatusListener {
        void onBlock(byte[] data, int length);
    }

    interface DataListener extends StatusListener {
        void onData(byte[] data);

        /* BasicReader reports under this name. */
        default void onSuccess() {
            // A success reported through onSuccess reaches onData as a zero-length array, never as
            // null. onData must therefore treat length 0 as a report that carried no data.
            onData(new byte[0]);
        }
    }

    interface ResponseListener extends StatusListener {
        void onResponse(byte[] data);
    }

    /**
     * Not a StatusListener, so it has no error path. It also has two abstract methods, onValue and
     * onEvent; this onEvent is unrelated to EventListener's.
     */
    interface IntListener {
        void onValue(int value);
        void onEvent();
    }

    interface ErrorTextListener extends StatusListener {
        void onErrorText(String error);

        /* BasicReader reports under this name. */
        default void onResult(String error) {
            // A string sent through the generic onResult arrives in onErrorText. For this type, a
            // result and an error text are the same call.
            onErrorText(error);
        }
    }

    /**
     * TextResultListener further down declares the same onText signature but has no onResult
     * default. Only TextListener can receive text sent under the generic onResult name.
     */
    interface TextListener extends StatusListener {
        void onText(String text);

        /* BasicReader reports under this name. */
        default void onResult(String text) {
            onText(text);
        }
    }

    interface ResultDataListener extends StatusListener {
        void onResultData(String data1, String data2, String data3);
    }

    interface LabelListener extends StatusListener {
        void onLabel(String label);
    }

    interface MessageListener extends StatusListener {
        void onMessage(String message);
    }

    interface DisplayListener extends StatusListener {
        void onDisplay(String text);
    }

    interface CardInfoListener extends StatusListener {
        void onCardInfo(String track1, String track2, String track3);
    }

    interface TerminalInfoListener extends StatusListener {
        void onTerminalInfo(String data1, String data2, String data3, String data4);

        /* BasicReader reports under this name. */
        default void onResult(String data1, String data2, String data3) {
            // When the report comes through the three-argument onResult, data4 is passed as null.
            // Every onTerminalInfo implementation must therefore accept a null fourth argument.
            onTerminalInfo(data1, data2, data3, null);
        }
    }

    interface CardNumberListener extends StatusListener {
        void onCardNumber(String cardNumber);
    }

    interface TextResultListener extends StatusListener {
        void onText(String text);
    }

    interface OfflineListener extends StatusListener {
        /**
         * Carries an OfflineResult plus five strings with generic names. OfflineResultListener
         * carries the same shape under onResult, with named parameters.
         */
        void onOffline(OfflineResult result, String param1, String param2, String param3, String param4, String param5);
    }

    interface KeyTextListener extends StatusListener {
        void onKeyText(String text);
    }

    interface ProgressListener extends StatusListener {
        void onProgress(int percent);
    }

    interface SelectionResultListener extends StatusListener {
        void onSelectionResult(SelectionResult result);
    }

    interface AppTextListener extends StatusListener {
        void onAppText(String text);
    }

    interface AppStartListener extends StatusListener {
        void onAppStart();
    }

    interface AppDataListener extends StatusListener {
        void onAppData(byte[] data);
    }

    interface AppStopListener extends StatusListener {
        void onAppStop();
    }

    interface AppDoneListener extends StatusListener {
        void onAppDone();
    }

    interface ParamDataListener extends StatusListener {
        void onParamData(byte[] data);
    }

    interface ExtraStartListener extends StatusListener {
        void onExtraStart();
    }

    interface ExtraChunkListener extends StatusListener {
        void onExtraChunk(byte[] data);
    }

    interface ExtraEndListener extends StatusListener {
        void onExtraEnd();
    }

    interface ExtraBlockListener extends StatusListener {
        void onExtraBlock(byte[] data, int length);
    }

    interface ExtraResultListener extends StatusListener {
        void onExtraResult(byte[] data);
    }

    interface ExtraDataListener extends StatusListener {
        void onExtraData(byte[] data);
    }

    interface MasterKeyListener extends StatusListener {
        /**
         * now is a boxed Byte, so null is a legal value. Implementations that unbox it, for
         * example into a byte, must check for null first.
         */
        void onMasterKey(MasterKeyStatus status, Byte now);
    }

    interface ParamsListener extends StatusListener {
        void onParams(TransactionParams params);
    }

    interface SelectionListener extends StatusListener {
        /**
         * SelectionResultListener above takes the same SelectionResult but has no onResult
         * default. Choose SelectionListener when the report arrives as onResult.
         */
        void onSelection(SelectionResult result);

        /* BasicReader reports under this name. */
        default void onResult(SelectionResult result) {
            onSelection(result);
        }
    }

    interface AidListener extends StatusListener {
        void onAid(byte[] aid);
    }

    interface CapabilityListener extends StatusListener {
        void onCapabilities(CapabilityFlags flags);
    }

    interface CardRemovedListener extends StatusListener {
        void onCardRemoved();
    }

    interface CryptogramListener extends StatusListener {
        void onCryptogram(CryptogramResponse response);

        /* BasicReader reports under this name. */
        default void onResult(CryptogramResponse response) {
            onCryptogram(response);
        }
    }

    interface TransactionInfoListener extends StatusListener {
        void onTransactionInfo(TransactionInfo2 info);
    }

    /**
     * The onDeviceInfo redeclared here is the same method DeviceListener already declares. The
     * inherited onResult default therefore still reaches it.
     */
    interface DeviceInfoListener extends DeviceListener {
        void onDeviceInfo(DeviceInfo2 info);
    }

    interface BatteryListener extends StatusListener {
        void onBattery(BatteryLevel level);
    }

    /**
     * The enum is shared by OfflineListener and OfflineResultListener as their first argument.
     */
    enum OfflineResult {
        OFFLINE_APPROVE,
        OFFLINE_REFUSE,
        TURN_ONLINE,
        TURN_PAYOFF,
        FAILURE
    }

    /**
     * CommandBuilder.buildCardReadCommand turns these constants into the FF4E tag byte:
     * MAGNETIC_CARD 0x01, IC_CARD 0x02, MAGNETIC_IC_CARD 0x03, RF_CARD 0x04,
     * MAGNETIC_IC_CARD_RFCARD 0x07. A null card type matches no branch, so no FF4E tag is sent at
     * all.
     */
    enum CardType2 {
        MAGNETIC_CARD,
        IC_CARD,
        MAGNETIC_IC_CARD,
        RF_CARD,
        MAGNETIC_IC_CARD_RFCARD
    }

    /**
     * This three-value type is the one passed to onCardType by both CardTypeListener and
     * StringListener. It is separate from CardType2 and cannot be used to build a card read
     * command.
     */
    enum LegacyCardType {
        MAGNETIC_CARD,
        IC_CARD,
        RF_CARD
    }

    enum BatteryLevel {
        BAD_BATTERY,
        NEED_CHARGE,
        LOW_BATTERY,
        NORMAL_BATTERY,
        HIGH_BATTERY,
        FULL_BATTERY
    }

    /**
     * Implementers must supply onCardType, onCardData and onStatus. This type has no default that
     * forwards to either of its own methods.
     */
    interface CardTypeListener extends StatusListener {
        void onCardType(LegacyCardType type);
        void onCardData(String data);
    }

    interface EvaluationListener extends StatusListener {
        void onEvaluationReady(String evaluation);
    }

    interface PinConfigListener extends StatusListener {
        void onPinConfig(PinConfig config);
    }

    interface PinBlockListener extends StatusListener {
        void onPinBlock(byte[] block);
    }

    interface PinCancelListener extends StatusListener {
        void onPinCancel();
    }

    interface PinRetryListener extends StatusListener {
        void onPinRetry();
    }

    interface VersionListener extends StatusListener {
        void onVersion(String version);
    }

    interface GoOnlineListener extends StatusListener {
        void onGoOnline();
    }

    interface CancelTranListener extends StatusListener {
        void onCancelTran();
    }

    interface ChangeHintListener extends StatusListener {
        void onChangeHint();
    }

    interface StateListener extends StatusListener {
        void onState(boolean state);
    }

    interface TransactionResponseListener extends StatusListener {
        void onTransactionResponse(TransactionResponse response);
    }

    interface ExtendedDeviceInfoListener extends StatusListener {
        void onExtendedDeviceInfo(DeviceInfo3 info);
    }

    interface PrintStatusListener extends StatusListener {
        void onPrintStatus(PrintStatus status);
    }

    /**
     * PrintStatus.LOW_BATTERY is a different constant from BatteryLevel.LOW_BATTERY. The two
     * cannot be compared or switched on together.
     */
    enum PrintStatus {
        PRINT_NORMAL,
        OUT_OF_PAPER,
        PRINT_BUSY,
        NOT_RESPONSE,
        PRINT_ERROR,
        LOW_BATTERY,
        NO_BATTERY
    }

    interface PrintTextListener extends StatusListener {
        void onPrintText(String text);
    }

    /**
     * The status half of MasterKeyListener's report. The constant names are used exactly as
     * spelled here.
     */
    enum MasterKeyStatus {
        HAS_MATERKEY,
        NO_MASTERKEY
    }

    interface SignatureListener extends StatusListener {
        void onSignature(byte[] signature);
    }

    interface VoidListener extends StatusListener {
        void onVoid();
    }

    interface ConfigListener extends StatusListener {
        void onConfig(ConfigFlags flags);
    }

    interface RecordListener extends StatusListener {
        void onRecord(byte[] record);
    }

    interface RawDataListener extends StatusListener {
        void onRawData(byte[] data);
    }

    interface PowerOnListener extends StatusListener {
        void onPowerOn();
    }

    interface PowerOffListener extends StatusListener {
        void onPowerOff();
    }

    interface ReadListener extends StatusListener {
        void onRead();
    }

    interface WriteListener extends StatusListener {
        void onWrite();
    }

    /*
     * The forms in which BasicReader reports results: onError (StatusListener's default) and
     * onSuccess or onResult.
     */
    interface ActionListener extends StatusListener {
        void onSuccess();
    }

    /**
     * Each sub-interface fixes T, and the abstract onResult(T) becomes onResult with that concrete
     * type. Pin and APDU listeners further down override that concrete onResult with a forwarding
     * default.
     */
    interface ValueListener<T> extends StatusListener {
        void onResult(T value);
    }

    interface PairListener2<A, B> extends StatusListener {
        /**
         * Both values arrive in a single onResult call, with their types set by A and B.
         */
        void onResult(A first, B second);
    }

    interface TrackResultListener extends StatusListener {
        /**
         * Same shape as CardInfoListener's three tracks, plus an expiry date, but reported under
         * onResult instead of a named method.
         */
        void onResult(String track1, String track2, String track3, String expiryDate);
    }

    interface OfflineResultListener extends StatusListener {
        void onResult(OfflineResult result, String cryptogram, String cardNumber, String track2, String panSequence,
                String expiryDate);
    }

    interface NotifyListener {
        /**
         * Outside the StatusListener hierarchy, so onNotify is its only abstract method and it
         * receives no errors.
         */
        void onNotify();
    }

    /**
     * Fixes T to String, so implementers write onResult(String) directly. AidConfigListener
     * inherits exactly this.
     */
    interface NameListener extends ValueListener<String> {
    }

    interface CardInfoSendListener extends ActionListener {
    }

    interface SettingsListener extends ActionListener {
    }

    interface PackageListener extends ActionListener {
    }

    interface PollListener extends ActionListener {
    }

    /**
     * ResponseBytesListener and ByteArrayListener both fix T to byte[], yet they are distinct
     * types. CardDataListener extends the first and PinInputListener the second.
     */
    interface ResponseBytesListener extends ValueListener<byte[]> {
    }

    interface ByteArrayListener extends ValueListener<byte[]> {
    }

    interface TransactionListener extends ValueListener<TransactionResponse> {
    }

    interface PinListener extends ValueListener<PinConfig> {
    }

    /** Device information: BasicReader reports it as onResult. */
    interface DeviceListener extends StatusListener {
        void onDeviceInfo(DeviceInfo2 info);

        /**
         * Because of this default, any DeviceListener, DeviceInfoListener included, needs only
         * onDeviceInfo and onStatus. Overriding onResult bypasses onDeviceInfo.
         */
        default void onResult(DeviceInfo2 info) {
            onDeviceInfo(info);
        }
    }

    /** Card detection: the kind of card, or a prompt the reader shows. */
    interface StringListener extends StatusListener {
        /**
         * There is no generic-name default here. Implementers must write onCardType, onPrompt and
         * onStatus themselves.
         */
        void onCardType(LegacyCardType type);

        void onPrompt(String prompt);
    }

    /*
     * The listener forms PaymentManager passes: each is the BasicReader form named in its extends.
     */
    interface CommandListener extends TextListener {
    }

    /**
     * Resolves through CardInfoSendListener to ActionListener. onSuccess therefore stays abstract,
     * and implementers write onSuccess and onStatus.
     */
    interface TradeInfoListener extends CardInfoSendListener {
    }

    /**
     * Inherits the forward from onResult(String) to onErrorText, so payment errors sent as a
     * result land in onErrorText.
     */
    interface PaymentListener extends ErrorTextListener {
    }

    interface AidConfigListener extends NameListener {
    }

    /**
     * Inherits the three-argument onResult default, so onTerminalInfo may receive null as its
     * fourth argument.
     */
    interface TerminalConfigListener extends TerminalInfoListener {
    }

    /**
     * Inherits DataListener's onSuccess default, so a plain success reaches onData as an empty
     * array.
     */
    interface CardDetectListener extends DataListener {
    }

    /**
     * Inherits ReadyListener's default, so a success reported for an APDU exchange calls onReady.
     */
    interface ApduListener extends ReadyListener {
    }

    /**
     * Inherits FinishListener's default, so success calls onFinish.
     */
    interface ApduResultListener extends FinishListener {
    }

    /**
     * Resolves through PackageListener to ActionListener with onSuccess abstract. No forwarding is
     * added.
     */
    interface RawApduListener extends PackageListener {
    }

    /**
     * Resolves to onResult(byte[]), which stays abstract because nothing in the chain adds a
     * default.
     */
    interface CardDataListener extends ResponseBytesListener {
    }

    interface InitListener extends PollListener {
        /**
         * Shares only its name with CompleteListener.onComplete, since InitListener does not
         * extend CompleteListener. It becomes the abstract method here because the default below
         * takes over the onSuccess that ActionListener left abstract.
         */
        void onComplete();

        default void onSuccess() {
            onComplete();
        }
    }

    interface DolListener extends SettingsListener {
        /**
         * This is the pattern of InitListener: a success on the SettingsListener chain is routed
         * to onDolSet. Implementers write onDolSet and onStatus.
         */
        void onDolSet();

        default void onSuccess() {
            onDolSet();
        }
    }

    interface IssuerAuthListener extends CryptogramListener {
        void onIssuerAuthResult(CryptogramResponse response);

        /**
         * Completes a two-step chain: a report under onResult goes to onCryptogram through
         * CryptogramListener's default, then here to onIssuerAuthResult. Overriding onCryptogram
         * stops reports from reaching onIssuerAuthResult.
         */
        default void onCryptogram(CryptogramResponse response) {
            onIssuerAuthResult(response);
        }
    }

    interface EmvProcessListener extends SelectionListener {
        void onTransactionStarted(SelectionResult result);

        /**
         * The chain runs onResult, then onSelection, then onTransactionStarted. SelectionListener
         * supplies the first step and this default supplies the second.
         */
        default void onSelection(SelectionResult result) {
            onTransactionStarted(result);
        }
    }

    interface PinRequestListener extends PinListener {
        void onPinRequest(PinConfig config);

        /**
         * Overrides ValueListener's abstract onResult(T) with T fixed to PinConfig. After that,
         * onPinRequest and onStatus are the only abstract methods left.
         */
        default void onResult(PinConfig config) {
            onPinRequest(config);
        }
    }

    interface PinInputListener extends ByteArrayListener {
        void onPinInput(byte[] data);

        /**
         * Overrides ValueListener's onResult with T fixed to byte[], so the PIN data reaches
         * onPinInput without the implementer touching onResult.
         */
        default void onResult(byte[] data) {
            onPinInput(data);
        }
    }

    interface PinSubmitListener extends TransactionListener {
        void onPinSubmitted(TransactionResponse response);

        /**
         * Overrides ValueListener's onResult with T fixed to TransactionResponse, so the result of
         * submitting a PIN reaches onPinSubmitted.
         */
        default void onResult(TransactionResponse response) {
            onPinSubmitted(response);
        }
    }

    /*
     * Listener types under the SDK's short names: AbstractReader keeps one field of each and nothing
     * calls them, so they declare no method.
     */
    interface AListener {
    }

    interface AaListener {
    }

    interface AbListener {
    }

    interface AcListener {
    }

    interface AdListener {
    }

    interface AfListener {
    }

    interface AgListener {
    }

    interface AhListener {
    }

    interface AiListener {
    }

    interface AjListener {
    }

    interface AkListener {
    }

    interface AlListener {
    }

    interface AmListener {
    }

    interface AnListener {
    }

    interface AoListener {
    }

    interface ApListener {
    }

    interface AqListener {
    }

    interface ArListener {
    }

    interface AsListener {
    }

    interface AtListener {
    }

    interface AuListener {
    }

    interface AvListener {
    }

    interface AwListener {
    }

    interface AxListener {
    }

    interface AyListener {
    }

    interface AzListener {
    }

    interface BListener {
    }

    interface BaListener {
    }

    interface BbListener {
    }

    interface BcListener {
    }

    interface BdListener {
    }

    interface BeListener {
    }

    interface BfListener {
    }

    interface BgListener {
    }

    interface BhListener {
    }

    interface BiListener {
    }

    interface BjListener {
    }

    interface BkListener {
    }

    interface BlListener {
    }

    interface BmListener {
    }

    interface BnListener {
    }

    interface BoListener {
    }

    interface BpListener {
    }

    interface BqListener {
    }

    interface BrListener {
    }

    interface BsListener {
    }

    interface BuListener {
    }

    interface BvListener {
    }

    interface BwListener {
    }

    interface BxListener {
    }

    interface ByListener {
    }

    interface CListener {
    }

    interface CaListener {
    }

    interface CcListener {
    }

    interface CeListener {
    }

    interface CfListener {
    }

    interface CgListener {
    }

    interface ChListener {
    }

    interface CiListener {
    }

    interface CjListener {
    }

    interface CkListener {
    }

    interface ClListener {
    }

    interface CmListener {
    }

    interface CnListener {
    }

    interface CpListener {
    }

    interface CqListener {
    }

    interface CrListener {
    }

    interface CsListener {
    }

    interface CtListener {
    }

    interface CuListener {
    }

    interface CvListener {
    }

    interface CwListener {
    }

    interface CxListener {
    }

    interface CyListener {
    }

    interface CzListener {
    }

    interface DListener {
    }

    interface DbListener {
    }

    interface DcListener {
    }

    interface DdListener {
    }

    interface DeListener {
    }

    interface DfListener {
    }

    interface DgListener {
    }

    interface EListener {
    }

    interface FListener {
    }

    interface GListener {
    }

    interface HListener {
    }

    interface IListener {
    }

    interface JListener {
    }

    interface KListener {
    }

    interface LListener {
    }

    interface MListener {
    }

    interface OListener {
    }

    interface PListener {
    }

    interface QListener {
    }

    interface RListener {
    }

    interface SListener {
    }

    interface TListener {
    }

    interface VListener {
    }

    interface WListener {
    }

    interface XListener {
    }

    interface YListener {
    }

    interface ZListener {
    }
}
