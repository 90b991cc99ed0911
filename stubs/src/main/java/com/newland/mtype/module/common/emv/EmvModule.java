/* Stand-in for the Newland ME SDK's EmvModule: keeps the AIDs and CA keys loaded into the reader. */
package com.newland.mtype.module.common.emv;

import com.jalsafen.stub.CardHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * getAccountInfo ignores the tags asked for and gives only the PAN from CardHolder; the AIDs and
 * CA keys are only kept in lists here and never reach a transaction.
 */
public class EmvModule {
    private final List<AIDConfig> aids = new ArrayList<AIDConfig>();
    private final List<Object[]> caKeys = new ArrayList<Object[]>();
    private final String serial;

    public EmvModule(String serial) {
        this.serial = serial;
    }

    public void addAID(AIDConfig config) {
        deleteAID(config.getAid());
        aids.add(config);
    }

    public void deleteAID(byte[] aid) {
        for (int i = aids.size() - 1; i >= 0; i--) {
            if (Arrays.equals(aids.get(i).getAid(), aid)) aids.remove(i);
        }
    }

    public void clearAllAID() {
        aids.clear();
    }

    public int aidCount() {
        return aids.size();
    }

    public void addCAPublicKey(byte[] rid, CAPublicKey key) {
        deleteCAPublicKey(rid, key.index);
        caKeys.add(new Object[] {rid, key});
    }

    public void deleteCAPublicKey(byte[] rid, int index) {
        for (int i = caKeys.size() - 1; i >= 0; i--) {
            if (Arrays.equals((byte[]) caKeys.get(i)[0], rid) && ((CAPublicKey) caKeys.get(i)[1]).index == index) caKeys.remove(i);
        }
    }

    public void clearAllCAPublicKey(byte[] rid) {
        for (int i = caKeys.size() - 1; i >= 0; i--) {
            if (Arrays.equals((byte[]) caKeys.get(i)[0], rid)) caKeys.remove(i);
        }
    }

    public EmvTransController getEmvTransController(EmvControllerListener listener) {
        return new EmvTransController(listener, serial);
    }

    public EmvCardInfo getAccountInfo(Set<Integer> tags) {
        return new EmvCardInfo(CardHolder.pan());
    }
}
