/*
 * Defines an unchecked exception for the 8583 interface code, along with a large set of static
 * string values that can be passed to its constructors as message keys or message texts. Because
 * it extends RuntimeException, any method can throw it without a throws clause, and callers need
 * not catch it. The class adds no instance state beyond what RuntimeException already keeps, and
 * every constant is a static string shared by all code that reads it. Most values are lowercase
 * dot-separated keys, but a few are English phrases with spaces or mixed case, so any code that
 * matches on them must compare the exact text.
 */
package com.pay.common.util.ISO8583;

/**
 * POS8583接口模块异常类
 * 
 */
public class POSISO8583Exception extends RuntimeException
{

    /**
     * Stores the given text, usually one of the key constants below, as the exception message; the
     * cause stays null unless initCause is called afterwards.
     */
    public POSISO8583Exception(String message)
    {
        // Passing the text up unchanged makes getMessage() and the printed stack trace show
        // exactly the key that was given.
        super(message);
    }

    /**
     * Keeps both a key and the underlying exception, so getMessage() still returns the key while
     * the stack trace lists the original failure under a "Caused by" section.
     */
    public POSISO8583Exception(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Wraps another exception without a key of its own; RuntimeException then sets the message to
     * cause.toString(), for example "java.io.IOException: reset", or leaves it null when cause is
     * null.
     */
    public POSISO8583Exception(Throwable cause)
    {
        super(cause);
    }

    /**
     * The constants from here down to PROCESSING_CODE_ERROR are static final String literals,
     * which makes them compile-time constants; the Java compiler copies them into any class that
     * uses them, so changing one of these values means recompiling those classes too.
     */
    public static final String BOC_TARNS_NENTWORK_SOCKET_ERROR = "boc.trans.network.socket.error";

    /**
     * Input-stream and output-stream failures each get a key of their own, apart from the general
     * socket key above, so a read error and a write error stay distinguishable by value.
     */
    public static final String BOC_TRANS_NETWORK_SOCKET_INPUTSTREAM_ERROR =
            "boc.trans.network.socket.inputstream.error";

    public static final String BOC_TRANS_NETWORK_SOCKET_OUTPUTSTREAM_ERROR =
            "boc.trans.network.socket.outputstream.error";

    /**
     * The value ends with a colon so that a response code can follow it directly; appending "05",
     * for example, gives boc.response.code.error.response.code:05.
     */
    public static final String BOC_RESPONSE_CODE_ERROR = "boc.response.code.error.response.code:";

    /**
     * Unlike BOC_RESPONSE_CODE_ERROR, this value has no trailing colon and is complete as it
     * stands.
     */
    public static final String BOC_RESPONSE_CODE_NOT_DEFINED =
            "boc.response.code.not.defined";

    public static final String BOC_ORG_MTI = "boc.org.mti.error";

    public static final String CURRCY_CODE_TRANS_ERROR = "currcy.code.trans.error";

    public static final String TRANS_TYPE_ERROR = "trans.type.error";

    /**
     * This value ends in not.null, while BOC_AUTHR_ID_RESP_NOT_MATCH below ends in not.match, so a
     * missing authorization id response and a mismatched one produce different keys.
     */
    public static final String BOC_AUTHRIDRESP_NOT_NULL = "boc.authridresp.not.null";

    public static final String BOC_AUTHR_ID_RESP_NOT_MATCH =
            "boc.authr.id.resp.not.match";

    public static final String CARD_ACCPTR_TERMNL_ID_ERROR =
            "card.acceptor.terminal.id.error";

    public static final String CARD_ACCPTR_ID_ERROR = "card.accptr.id.error";

    public static final String NATIONAL_NETWORK_ERROR = "national.network.error";

    public static final String POS_COND_CODE = "pos.cond.code.error";

    public static final String BOC_TRACK2DATA_NOT_NULL = "boc.track2data.not.null";

    /**
     * This is the last final constant; every field declared after it is public static without
     * final.
     */
    public static final String PROCESSING_CODE_ERROR = "processing.code.error";

    // 佣金规则没找到
    public static String FLOWS_RULE_NOT_FOUND = "flows.rule.not.found";

    // 佣金规则不唯一
    public static String FLOWS_RULE_NOT_UNIQUE = "flows.rule.not.unique";

    // 不允许处理流水
    public static String FLOWS_RULE_NOT_ALLOW = "flows.rule.not.allow";

    // 资金账户金额无效
    public static String CASHACCOUNT_AMOUNT_INVALID = "account.amount.invalid";

    // 资金账户余额不足
    public static String CASHACCOUNT_BALANCE_NOT_ENOUGH = "account.balance.not.enough";

    // 资金账户状态无效
    public static String CASHACCOUNT_STATUS_INVALID = "account.status.invalid";

    // 资金账户已存在
    public static String CASHACCOUNT_HAD_EXIST = "cashaccount.had.exist";

    /**
     * Fields without final are not compile-time constants, so other classes read their values from
     * this class at run time instead of holding a copy.
     */
    public static String CASHACCOUNT_PROCESS_SYNCHRONIZE_CONFLICT =
            "cashaccount.process.synchronize.conflict";

    /**
     * Instead of a dotted key, this value is a full English sentence with spaces and a comma, so
     * it reads directly as a message.
     */
    public static String CARD_IS_NOT_EFFECT =
            "The system can not recognize the card type, replace the card type";

    /**
     * Like the field above, this value is a space-separated phrase rather than a dotted key.
     */
    public static String BANK_IS_NOT_FIND = "bank is not find";

    // 用户名为空
    public static String OPERATOR_USERNAME_IS_NULL = "operator.username.is.null";

    // 操作员密码无效
    public static String OPERATOR_PASSWORD_INVALID = "operator.password.invalid";

    public static String FRPREQUEST_NOT_NULL = "frprequest.not.null";

    public static String PAYMENT_NOT_NULL = "payment.not.null";

    // 交易金额错误
    public static String ORDER_AMOUNT_INVALID = "order.amount.invalid";

    // 交易金额和核心服务器不一样
    public static String ORDER_AMOUNT_NOTEQUAL_COREPLATEFORM =
            "order.amount.coreplateform";

    // 订单状态错误
    public static String ORDER_STATUS_INVALID = "order.status.invalid";

    // 交易以存在
    public static String ORDER_IS_EXIST = "order.is.exist";

    // 用户费率不合法
    public static String CUSTOMER_UNEFFICIENT = "customer.unefficient";

    // 终端费率不合法
    public static String POS_UNEFFICIENT = "pos.unefficient";

    /**
     * Its value differs from that of SECRET_KEY_EXCEPTION further down, so the two names, though
     * close, produce different messages.
     */
    public static String SECRET_KEY_ERROR = "secret.key.error";

    // 退货失败
    public static String POS_DIRECT_RETURN_FAILE = "pos_direct_return_faile";

    public static String FRPINTERFACE_NOT_NULL = "frpinterface.not.null";

    // 结算信息不能为空
    public static String BANK_SETTLEMENTINFO_NOT_NULL =
            "bank.settlementinfo.not.null";

    // 账户长度错误
    public static String BOC_ACCOUNT_LENGTH_OVER = "boc.account.length.over";

    // 账户为数字
    public static String BOC_ACCOUNT_BE_NUMBER = "boc.account.must.be.num";

    // 金额不是数字
    public static String BOC_AMOUNT_NOT_DOUBLE = "boc.amount.not.double";

    // 格式化人民币金额错误
    public static String BOC_AMOUNT_FORMATRMB_ERROR =
            "boc.amount.formatrmb.error";

    // 日期格式错误
    public static String BOC_TRANS_DATE_FORMAT_ERROR =
            "boc.trans.date.format.error";

    // 无此日期格式
    public static String BOC_TRANS_DATE_NO_SUCH_FORMAT =
            "boc.trans.date.no.such.format";

    // 域长度错误
    public static String BOC_FIELD_LENGTH_ERROR = "boc.field.length.error";

    // 域必填
    public static String BOC_RES_FIELD_REQUIRED_ERROR =
            "boc.res.field.required.error";

    // pos输入方式码错误
    public static String BOC_POS_ENTRY_MODE_ERROR = "boc.pos.entry.mode.error";

    // pos联网条件码错误
    public static String BOC_POS_COND_MODE_ERROR = "boc.pos.cond.mode.error";

    // 交易未配置没有接口
    public static String POS_TRX_NO_USEBANKINTERFACE =
            "pos.trx.no.usebankinterface";

    // 交易接口失效
    public static String POS_TRX_BANK_INACTIVE = "pos.trx.bank.inactive";

    // 退款失败
    public static String REFUND_FAILED = "refund.failed";

    // 退款金额大于刷卡过的金额
    public static String NOT_SO_MUCH_MONEY_BACK = "not.so.much.money.back";

    // 退款交易无此交易
    public static String THE_ORIGINAL_ORDER_DOES_NOT_EXIST =
            "the.original.order.does.not.exist";

    // 发起BOC交易失败
    public static String SEND_REQUEST_BOC_ERROR = "send.request.boc.error";

    // BOC交易失败，需要被冲正
    public static String BOC_NEED_REVERSAL_ERROR = "boc.need.reversal.error";

    // 银行交易需要冲正
    public static String BANK_NEED_REVERSAL = "bank.need.reversal";

    // 退款失败
    public static String REFUND_FAIL = "refund.fail";

    // 交易失败
    public static String TRANS_FAILED = "trans.failed";

    // 需要签到
    public static String BOC_RE_SIGNIN = "boc.re.signin";

    /**
     * From here through ERROR_DECODING_LEN_NOT_EQUAL_PACKAGE_LEN, the values name failures in
     * handling 8583 message items: an undefined field id, a field out of range, data longer than
     * defined, and a wrong data type.
     */
    public static String FIELD_NOT_DEFINED_IN_8583 =
            "the.field.not.define.invalid.8583.field.id";

    public static String ERROR_ITEM_OUT_OF_RANGE_INVALID_8583_FIELD =
            "item.out.of.range.invalid.8583.field";

    public static String ERROR_ITEM_DATA_LONGER_THAN_DEFINED_IN_8583 =
            "item.data.longer.than.defined.in.8583";

    public static String ERROR_ITEM_DATA_TYPE = "item.data.type.error";

    /**
     * The next three values cover problems in the response header (certified version, message type
     * length and message type content), kept apart from the bitmap-length value that follows.
     */
    public static String ERROR_RESPONSE_ITEM_CERTIFIED_VERSION =
            "response.item.certified.version.error";

    public static String ERROR_RESPONSE_ITEM_MESSAGETYPE_LENGTH_SHORTER =
            "response.item.messagetype.length.shorter.than.defined";

    public static String ERROR_RESPONSE_ITEM_MESSAGETYPE_CONTENT_ERROR =
            "response.item.messagetype.content.error";

    /**
     * Its value describes received data that is shorter than the bitmap it should contain.
     */
    public static String ERROR_DATA_LEN_LESS_THAN_BITMAP_LEN =
            "response.data.len.less.than.bitmap.len";

    public static String ERROR_ITEM_DATA_LEN_TYPE_NOT_DEFINED =
            "item.data.len.type.not.defined";

    public static String ERROR_ITEM_TYPE_NOT_MATCHED_WITH_DEFINED =
            "item.type.not.matched.with.defined";

    /**
     * Its value describes a mismatch between the length that was decoded and the length of the
     * package.
     */
    public static String ERROR_DECODING_LEN_NOT_EQUAL_PACKAGE_LEN =
            "error.decoding.len.not.equal.package.len";

    /**
     * BOC交易缺少必输字段
     */
    public static String BOC_RESPONSE_REQUIRED_FIELD_CHECK_FAILED =
            "boc.response.required.field.check.failed";

    /**
     * This value differs from that of CONVERT_8583_TO_UNIONPAYPARAM below, which is
     * convert.from.8583.to.unionpayparam.error, so the two conversion failures keep separate keys.
     */
    public static String BOC_RESPONSE_UNION_PAY_PARAM_CONVERT_ERROR =
            "boc.response.union.pay.param.convert.error";

    /**
     * 生成MAC出错
     */
    public static String BOC_GENERATEMac_ERROR = "boc.generatemac.error";

    /**
     * 无法创建HESSIAN远程类
     */
    public static String HESSIAN_CREATE_FAILED =
            "create.hessian.failed.can.not.connect.to.front.end.computer";

    /**
     * The value itself says a reversal request should be sent after this I/O failure, whereas
     * HESSIAN_CREATE_FAILED says the connection could not be made at all.
     */
    public static String HESSIAN_IO_EXCEPTION =
            "hessian.io.exception.please.send.reversal.request";

    /**
     * Compare SECRET_KEY_ERROR above, whose value is secret.key.error; this one ends in exception
     * instead.
     */
    public static String SECRET_KEY_EXCEPTION = "secret.key.exception";

    /**
     * 8583报文转换为UnionPayParam出错
     */
    public static String CONVERT_8583_TO_UNIONPAYPARAM =
            "convert.from.8583.to.unionpayparam.error";

    /**
     * Its value differs from that of BOC_RESPONSE_REQUIRED_FIELD_CHECK_FAILED, so the two
     * required-field checks produce different keys.
     */
    public static String BOC_RES_REQUIRED_FIELDS_CHECK_ERROR =
            "boc.res.required.fields.check.error";

    public static String BOC_TRANSACTION_IS_ERROR = "boc.transaction.is.error";

    /**
     * OPERATOR_USERNAME_PASSWORD_IS_VALIDATE below has the same value, operator.not.null, so these
     * two cannot be told apart by message text alone.
     */
    public static String OPERATOR_NOT_NULL = "operator.not.null";

    public static String OPERATOR_ID_IS_NULL = "operator.id.is.null";

    // 商户不合法
    public static String SHOP_IS_VALIDATE = "shop.is.null";

    public static String CARDINFO_NOT_NULL = "cardinfo.not.null";

    // 结算信息不能为空
    public static String SETTLEMENTINFO_NOT_NULL = "SettlementInfo.not.null";

    // POS交易日志请求异常
    public static String POSTRXREQUEST_NOT_NULL = "postrxrequest.not.null";

    // POS机不能为空
    public static String POS_NOT_NULL = "pos.not.null";

    // POS机不允许
    public static String POS_TRX_NOT_ALLOW = "pos.trx.not.allow";

    // 用户不能为空
    public static String CUSTOMER_NOT_NULL = "customer.not.null";

    // 用户所属行业不能为空
    public static String CUSTOMER_INDUSTRY_NOT_NULL =
            "customer.industry.not.null";

    // 订单不能为空
    public static String ORDER_NOT_NULL = "order.not.null";

    // 订单不存在
    public static String ORDER_NOT_EXIST = "order.not.exist";

    /**
     * Compare PAYMENT_IS_NOT_EXIST below, whose value is payment.is.not.exist; the two names map
     * to different strings.
     */
    public static String PAYMENT_NOT_EXIST = "payment.not.exist";

    public static String PAYMENT_IS_VALIDATE = "payment.is.validate";

    public static String ORDER_COMPLETE_NOT_ALLOW = "order.complete.not.allow";

    // 操作员不存在
    public static String OPERATOR_NOT_EXIST = "operator.not.exist";

    // 用户名密码不能为空
    public static String OPERATOR_USERNAME_PASSWORD_IS_VALIDATE =
            "operator.not.null";

    // 验证码为空或不一致
    public static String VERIFYCODEIS_IS_VALIDATE = "operator.validate.wrong";

    // 新旧密码不能一样
    public static String OLD_AND_NEWPASSWORD_IS_VALIDATE = "pwd.different";

    // 原密码错误
    public static String OLDPASSWORD_IS_VALIDATE = "operator.oldpassword.wrong";

    // 用户存在
    public static String OPERATOR_IS_EXIST = "operator.is.exist";

    public static String ORDER_HAS_SETTLED = "order.has.settled";

    // FRP请求不存在
    public static String FRPREQUEST_IS_NOT_EXIST = "request.is.not.exist";

    /**
     * Its value includes "is", unlike PAYMENT_NOT_EXIST above, so each name needs an exact match
     * of its own.
     */
    public static String PAYMENT_IS_NOT_EXIST = "payment.is.not.exist";

    public static String BANK_CAN_NOT = "bank can not";

    /**
     * This value uses mixed case, BOCTrans, unlike the lowercase boc.transaction.is.error of
     * BOC_TRANSACTION_IS_ERROR, so case-sensitive comparisons treat the two as different.
     */
    public static String BOCTRANS_IS_ERROR = "BOCTrans.is.error";

    public static String PURCHASEREFUND_TO_BANK_IS_FAIL =
            "purchaseRefund.to.bank.is.fail";

    public static String ORDERREFUNDREQUEST_NOT_NULL =
            "orderrefundrequest.not.null";

    public static String ACQBANK_IS_NULL = "acqBank.is.null";

    public static String BANKACCEPT_IS_NULL = "bankAccept.is.null";

    public static String CREDITCARDVERIFYINFO_NOT_NULL =
            "creditcardverifyinfo.not.null";

    public static String FRPINTERFACEDISPATCHER_NOT_NULL =
            "frpInterfaceDispatcher.not.null";

    public static String LIMITCONFIG_NOT_NULL = "limitconfig.not.null";

    /**
     * The value drops the res part that appears in the field name; it reads
     * error.icbc.data.len.error.
     */
    public static String ERROR_ICBC_RES_DATA_LEN_ERROR =
            "error.icbc.data.len.error";

    public static String CUSTOMER_CARDTYPE_INVALID =
            "customer.cardtype.invalid";

    public static String CUSTOMERFEERULE_NOT_NULL = "customerfeerule.not.null";

    public static String REFUNDINFO_NOT_NULL = "refundinfo.not.null";

    public static String CARD_IS_INVALID = "card.is.invalid";

    public static String AMOUNT_IS_INVALID = "amount.is.invalid";

    public static String COREPLATEFORM_ORDER_PAY = "coreplateform.order.pay";

    public static String COREPLATEFORM_ORDER_NOT_NULL =
            "coreplateform.order.not.null";

    public static String INDUSTRYFUNCTION_FUNCTION_NOT_NULL =
            "industryfunction.function.not.null";

    public static String INDUSTRYFUNCTION_NOT_NULL = "industryfunction.not.null";

    public static String OPERATORLOG_NOT_NULL = "operatorlog.not.null";

    public static String ORGANIZATION_NOT_NULLOR = "organization.not.null";

    /**
     * A second set of item and response values, each beginning with error.; they differ from the
     * similar names above, for example ERROR_ITEM_DATA_TYPE is item.data.type.error while
     * ERROR_ITEM_DATA_TYPE_ERROR is error.item.data.type.error.
     */
    public static String ERROR_ITEM_NOT_DEFINED = "error.item.not.defined";

    public static String ERROR_ITEM_OUT_OF_RANGE = "error.item.out.of.range";

    public static String ERROR_ITEM_DATA_TOO_LONG = "error.item.data.too.long";

    public static String ERROR_ITEM_DATA_TYPE_ERROR =
            "error.item.data.type.error";

    /**
     * Paired with SUCCESS_ORDER_ERROR_PARSE_ITEM_LENGTH further down, whose value adds a
     * success.order prefix and so stays distinct.
     */
    public static String ERROR_PARSE_ITEM_LENGTH = "error.parse.item.length";

    public static String ERROR_RESPONSE_ITEM_LENGTH =
            "error.response.item.length";

    /**
     * The values from here to ERROR_RESPONSE_ITEM_MESSAGELEN each name one response item check
     * (tpud, version, message type length, message type, message length), so a failure shows which
     * check stopped.
     */
    public static String ERROR_RESPONSE_ITEM_TPUD = "error.response.item.tpud";

    public static String ERROR_RESPONSE_ITEM_VERSION =
            "error.response.item.version";

    public static String ERROR_RESPONSE_ITEM_MESSAGETYPELEN =
            "error.response.item.messagetypelen";

    public static String ERROR_RESPONSE_ITEM_MESSAGETYPE =
            "error.response.item.messagetype";

    public static String ERROR_RESPONSE_ITEM_MESSAGELEN =
            "error.response.item.messagelen";

    /**
     * 通知平台失败
     */
    public static String NOTIFY_PLATFORM_FAIL = "notify.platform.fail";

    /**
     * 通知COD失败
     */
    public static String NOTIFY_COD_FAIL = "notify.cod.fail";

    /**
     * 通知创建提现申请单失败
     */
    public static String NOTIFY_PLATFORM_CREATEPAYMENT_FAIL = "notify.platform.createpayment.fail";

    /**
     * 通知预付费卡失败
     */
    public static String NOTIFY_PREPAIDCARD_FAIL = "notify.prepaidcard.fail";

    /**
     * The success.order prefix keeps this value separate from ERROR_PARSE_ITEM_LENGTH even though
     * the rest of the text is the same.
     */
    public static String SUCCESS_ORDER_ERROR_PARSE_ITEM_LENGTH = "success.order.error.parse.item.length";

    /**
     * 交易域错误CCB
     */
    public static String CCB_FIELD_LENGTH_ERROR = "ccb.field.length.error";

    /**
     * 发起CCB交易失败
     */
    public static String SEND_REQUEST_CCB_ERROR = "send.request.ccb.error";

    /**
     * CCB交易失败，需要被冲正
     */
    public static String CCB_NEED_REVERSAL_ERROR = "ccb.need.reversal.error";

    /**
     * CCB帐户长度错误
     */
    public static String CCB_ACCOUNT_LENGTH_OVER = "ccb.account.length.over";

    /**
     * CCB帐户为数字
     */
    public static String CCB_ACCOUNT_BE_NUMBER = "ccb.account.must.be.num";

    /**
     * CCB2轨数据不能为空
     */
    public static String CCB_TRACK2DATA_NOT_NULL = "ccb.track2data.not.null";

    /**
     * CCB检索参考号不能为空
     */
    public static String CCB_RETRIVLREFNUM_NOT_NULL = "ccb.retrivlrefnum.not.null";

    /**
     * Despite its generic name, the value is icbc.item.len.over; the similarly named
     * ERROR_ITEM_DATA_LONGER_THAN_DEFINED_IN_8583 has an unrelated value.
     */
    public static String ERROR_ITEM_DATA_LONGER_THAN_DEFINED_IN_ITEM = "icbc.item.len.over";

    public static String ERROR_ICBC_FIELD_LEN_OVER = "error.icbc.field.len.over";

    /**
     * Its value differs from that of ERROR_ICBC_TRANS_TYPE_NOT_DEFINED further down, which adds
     * type, so the two not-defined cases keep separate keys.
     */
    public static String ERROR_ICBC_TRANS_NOT_DEFINED =
            "error.icbc.trans.not.defined";

    /**
     * One value for each way of turning an XML document into a string can fail: a blank document,
     * and the javax.xml.transform exceptions TransformerConfigurationException and
     * TransformerException, handled in the two fields that follow.
     */
    public static String ERROR_XML_CONVERT_TO_STR_DOCUMENT_BLANK =
            "error.icbc.xml.convert.to.str.document.blank";

    public static String ERROR_XML_CONVERT_TO_STR_TRANSFORMERCONFIGURATIONEXCEPTION =
            "error.xml.convert.to.str.transformerconfigurationexception";

    public static String ERROR_XML_CONVERT_TO_STR_TRANSFORMEREXCEPTION =
            "error.xml.convert.to.str.transformerexception";

    // 交易类型不能解析
    public static String ERROR_ICBC_ENCODING_TRANS_TYPE_CAN_NOT_RESOLVED =
            "error.icbc.encoding.trans.type.can.not.resolved";

    // 必需字段的值不能为空
    public static String ERROR_ICBC_REQUIRED_FIELD_VALUE_CAN_NOT_BE_NULL =
            "error.icbc.required.field.value.can.not.be.null";

    // 交易类型不能识别
    public static String ERROR_ICBC_TRANS_TYPE_NOT_DEFINED =
            "error.icbc.trans.type.not.defined";

    // 工行报文body不能解析为ICBCBean对象
    public static String ERROR_ICBC_CAN_NOT_RESOLOVED_TO_TYPE_ICBCBEAN =
            "error.icbc.can.not.resoloved.to.type.icbcbean";

    // 工行报文body不能解析为UnionPayParam对象
    public static String ERROR_ICBC_CAN_NOT_RESOLOVED_TO_TYPE_UNIONPAYPARAM =
            "error.icbc.can.not.resoloved.to.type.unionpayparam";

    // 报文body按gbk编码转换失败
    public static String ERROR_ICBC_STRING_GBK_UNSPPORTED =
            "error.icbc.package.body.org.string.encoding.gbk.not.supported.in.method.add.right.blank";

    // 工行发送交易异常
    public static String ERROR_ICBC_SEND_2_ICBC_ERROR =
            "error.icbc.send.2.icbc.error";

    // 构建XML时工行报文body不能解析成有效的Method对象
    public static String ERROR_ICBC_CAN_NOT_RESOLOVED_TO_METHOD_WHILE_BUILDING_XML =
            "error.icbc.can.not.resoloved.to.method.while.building.xml";

    /**
     * These three values cover reflective calls: finding no matching Method, and Method.invoke
     * throwing IllegalAccessException or InvocationTargetException, the last of which wraps an
     * exception thrown inside the invoked method.
     */
    public static String ERROR_ICBC_CAN_NOT_RESOLOVED_TO_METHOD_WHILE_CONVERT_2_ICBCBEAN =
            "error.icbc.can.not.resoloved.to.method.while.convert2icbcbean";

    public static String ERROR_ICBC_ILLEGALACCESSEXCEPTION_WHILE_INVOKE_METHOD =
            "error.icbc.illegalaccessexception.while.invoke.method";

    public static String ERROR_ICBC_INVOCATIONTARGETEXCEPTION_WHILE_INVOKE_METHOD =
            "error.icbc.invocation.target.exception.while.invoke.method";

    /**
     * The values that follow cover parsing a string into a document: a general failure, then
     * ParserConfigurationException from building the parser, and SAXException and IOException from
     * the parse itself.
     */
    public static String ERROR_ICBC_RES_CONVERT_FROM_STRING_TO_OBJECT_WHILE_STRING_TO_DOC =
            "error.icbc.res.convert.from.string.to.object.occures.in.method.named.string.to.doc";

    public static String ERROR_ICBC_RES_CONVERT_FROM_STRING_TO_OBJECT_PARSER_CONFIGURATION_EXCEPTION =
            "error.icbc.res.convert.from.string.to.object.parser.configuration.exception";

    public static String ERROR_ICBC_RES_CONVERT_FROM_STRING_TO_OBJECT_SAX_EXCEPTION =
            "error.icbc.res.convert.from.string.to.object.sax.exception";

    public static String ERROR_ICBC_RES_CONVERT_FROM_STRING_TO_OBJECT_IO_EXCEPTION =
            "error.icbc.res.convert.from.string.to.object.io.exception";

    // 获取明文密码异常（反算密钥失败）
    public static String ERROR_ICBC_GET_CLEAR_PIN_FAILED_SECRET_KEY_EXCEPTION =
            "error.icbc.get.clear.pin.failed.secret.key.exception";

    // 格式化返回的时间为POS时间
    public static String ERROR_ICBC_FORMAT_DATE_FOR_POS_ERROR =
            "error.icbc.format.date.for.pos.error";

    // 非法商户
    public static String MERCHANT_IS_INVALID = "merchant.is.invalid";

    /**
     * The value names a failure in formatting a balance for the POS by account type.
     */
    public static String ERROR_ICBC_FORMAT_BALANCE_FOR_POS_ACCOUNT_TYPE =
            "error.icbc.format.balance.for.pos.account.type";

    // 解析成string对象后，转换成document对象为null
    public static String ERROR_ICBC_STR_TO_DOCUMENT_NULL =
            "error.icbc.str.to.document.null";

    /**
     * This value and ICBC_NEED_SIGNON below differ from each other and from BOC_RE_SIGNIN above,
     * so each sign-on condition has its own key.
     */
    public static String ICBC_RE_SIGNON = "icbc.re.signon";

    public static String ICBC_NEED_SIGNON = "icbc.need.signon";

    public static String FRPINTERFACEDETAIL_NOT_NULL =
            "frpInterfaceDetail.not.null";

    public static String FRPINTERFACEDETAIL_ARGS_NOT_NULL =
            "frpInterfaceDetail.args.not.null";

    public static String SHOP_NOT_NULL = "shop.not.null";

    public static String PROVINCE_NOT_NULL = "province.not.null";

    public static String CITY_NOT_NULL = "city.not.null";

    public static String INDUSTRY_NOT_NULL = "industry.not.null";

    /**
     * The value is doubtfultrxrecordnot.null exactly, so lookups must use that text.
     */
    public static String DOUBTFULTRXRECORD_NOT_NULL =
            "doubtfultrxrecordnot.null";

    public static String POSFRPINTERFACE_NOT_NULL = "posfrpinterface.not.null";

    public static String POSMANUFACTURER_NOT_NULL =
            "posManufacturer.not.null";

    public static String DICTIONARY_NOT_NULL = "dictionary.not.null";

    public static String DICTIONARY_DICTNAME_NOT_NULL =
            "dictionary.dictname.not.null";

    public static String DICTIONARY_DICTID_NOT_NULL =
            "dictionary.dictid.not.null";

    public static String DICTIONARYTYPE_NOT_NULL = "dictionarytype.not.null";

    public static String FRPINDUSTRYCONFIG_NOT_NULL =
            "frpindustryconfig.not.null";

    public static String CUSTOMERFRPCONFIG_NOT_NULL =
            "customerfrpconfig.not.null";

    public static String CARDVERIFYWARN_NOT_NULL = "cardverifywarn.not.null";

    public static String TRXMONITORRESULT_NOT_NULL =
            "trxmonitorresult.not.null";

    public static String POSEVENT_NOT_NULL = "posevent.not.null";

    /**
     * The value includes spaces and the allowed flag values, 0 or 1, so it reads as a message
     * rather than a plain dotted key.
     */
    public static String FORCE_DUPDATE_FLAG_ERROR =
            "forcedUpdateFlag.required. 0 or 1";

    /**
     * 某一种等级的规则包含了多条规则，规则冲突
     */
    public static String RULES_OVER = "more.than.2.rules.found.under.given.rulelevel";
    /**
     * Complements RULES_OVER: that value covers more than two rules found at one rule level, while
     * this one covers two rules at the same level that conflict.
     */
    public static String RULES_2_CONFILCTED = "2.rules.in.given.rulelevel.confilcted";
    /**
     * 无法识别的任务状态，任务状态不合法
     */
    public static String TASK_STATUS_UNRECOGNIZED = "task.status.unrecognized";
    /**
     * 任务状态冲突
     */
    public static String TASK_STATUS_CONFILCTED = "task.status.confilicted";

    /**
     * This field and the three after it name a required object that was null; each value ends in
     * is.null.
     */
    public static String MERCHANTPOSREQUEST_IS_NULL = "merchantposrequest.is.null";

    public static String MERCHANTORDER_IS_NULL = "merchantorder.is.null";

    public static String ACCOUNT_IS_NULL = "account.is.null";

    public static String ACCOUNTHIS_IS_NULL = "accounthis.is.null";

    /**
     * 生成MAC出错
     */
    public static String BOC_GENERATEMAC_ERROR = "boc.generatemac.error";

}
