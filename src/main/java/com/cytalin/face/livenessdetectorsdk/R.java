package com.cytalin.face.livenessdetectorsdk;

// LivenessDetectorSDK
public final class R {
	public static final class string {
		public static final int app_name = 0x7F080062;
	}

    public static final class raw {
        public static final int cytalin_face_model = 0x7F060004;
    }

    public static final class id {
        public static final int title = 0x7F0C0103;
    }
}
