package com.jalsafen.zyt.util.bean;

import com.jalsafen.zyt.util.model.AppRegistry;

/**
 * The registration documents being uploaded (UIUploadDoc): phone, company and the three ID photo
 * paths, kept in AppContext.appRegistry while the upload runs.
 */
public class RegistInfo extends AppRegistry {
}
