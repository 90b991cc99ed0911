/*
 * Response holder with a code, a message and a nested Data result of five Strings; both classes
 * give field-by-field toString output.
 */
package com.jalsafen.zyt.okhttp.responseBean;

public class TransPrefixBean {


    public String resultCode;
    public String resultMsg;
    public Data result;

    public class Data {

        public String flag;
        public String openProduct;
        public String limitAmount;
        public String DF42;
        public String settleType;


        @Override
        public String toString() {
            return "Data{" +
                    "flag='" + flag + '\'' +
                    ", openProduct='" + openProduct + '\'' +
                    ", limitAmount='" + limitAmount + '\'' +
                    ", DF42='" + DF42 + '\'' +
                    ", settleType='" + settleType + '\'' +
                    '}';
        }
    }

    /**
     * Embeds result through Data.toString, or the text null when result is unset, e.g.
     * TransPrefixBean{resultCode='00', resultMsg='x', result=null}.
     */
    @Override
    public String toString() {
        return "TransPrefixBean{" +
                "resultCode='" + resultCode + '\'' +
                ", resultMsg='" + resultMsg + '\'' +
                ", result=" + result +
                '}';
    }
}
