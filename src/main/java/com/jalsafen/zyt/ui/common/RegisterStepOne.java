/*
 * Collects a registrant's name, user name, ID card number, ID card address, three ID photos
 * (front, back, holding the card) and one product choice, then asks a server to check the data
 * before opening RegisterStepTwo. A click on a photo area records the active slot in
 * currentPicType and opens a sample dialog whose camera button starts the camera. The returned
 * file path goes into that slot, a background thread shrinks it and builds a thumbnail, and the
 * handler shows the thumbnail. Validated values are written into the shared AppContext.mainDevice,
 * which the submit thread reads. Worker threads report back to the main thread only through
 * handler message codes.
 */
package com.jalsafen.zyt.ui.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.RegistProduct;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.util.BitmapUtils;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.IdCardUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.util.PermissionHelper;
import com.jalsafen.zyt.device.AccountInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterStepOne extends Activity implements View.OnClickListener {

    private Button                  stepButton;
    private String                  productInfo;

    private List<RegistProduct>     products;
    private List<CheckBox>          productCheckBoxes;

    private EditText                customerNameInput;
    private EditText                userNameInput;
    private EditText                idCardInput;
    private EditText                idCardAddressInput;

    /**
     * Active photo slot: 2 is the front, 3 the back and 4 the holder photo. The photo area clicks
     * set it, and onActivityResult, compressPhoto and showPhoto read it to pick which path and
     * view to use.
     */
    private int                     currentPicType = 2;

    private ImageView               holderPicView;
    private String                  holderPicPath;
    private RelativeLayout          holderPicLayout;

    private ImageView               contraryPicView;
    private String                  contraryPicPath;
    private RelativeLayout          contraryPicLayout;

    private ImageView               positivePicView;
    private String                  positivePicPath;
    private RelativeLayout          positivePicLayout;

    private Bitmap                  thumbnail         = null;
    /**
     * Output path of the latest camera capture. It is saved in the instance state so it survives
     * the activity being recreated while the camera is open.
     */
    private String                  photoPath         = null;

    private Dialog                  cameraDialog;

    private ImageView               backImage;
    /**
     * Static, so it is shared by every instance of this activity. TakePhotoThread sets it after
     * launching the camera and onActivityResult clears it; while it is set, the dialog's camera
     * button does not launch another capture.
     */
    private static boolean          photoPending      = false;
    private String                  cachedPath        = "";
    /**
     * Set while a check request runs and cleared in that thread's finally block, so repeated taps
     * on the step button send only one request at a time.
     */
    private boolean                 checking          = false;            // 报名检查是否已提交
    /**
     * Starts as the same code that loadProducts preselects, and is the value submitted when no
     * product list is shown.
     */
    private String                  productCode       = "A20160105001";

    @SuppressLint("HandlerLeak") private Handler handler = new Handler() {

        @Override
        public void handleMessage( Message msg ) {
            // Every message first dismisses the loading dialog. This also ends the one
            // compressPhoto shows before message 38913 arrives.
            CommonUtils.dismissLoading();
            switch ( msg.what ) {
                // Error path for failed checks and parsing. Codes 1088 and 1090 show their message
                // as a toast. Every error is then passed to CommonUtils.handleWsError, and its
                // message is shown as a toast whenever that call returns false.
                case 1090:
                case 32:
                    CommonUtils.dismissLoading();
                    WSError error = (WSError) msg.obj;
                    if ( error != null ) {
                        if ( error.getErrCode() == 1088 ) {
                            CommonUtils.showToast( RegisterStepOne.this, error.getMessage() );
                        }
                        if ( error.getErrCode() == 1090 ) {
                            CommonUtils.showToast( RegisterStepOne.this, error.getMessage() );
                        }
                        if ( !CommonUtils.handleWsError( RegisterStepOne.this, error ) ) {
                            CommonUtils.showToast( RegisterStepOne.this, error.getMessage() );
                        }
                    }
                    break;
                // Server check passed: hands the trimmed customer name and the chosen product code
                // to the second step.
                case 1089:
                    CommonUtils.dismissLoading();
                    Intent intent = new Intent( RegisterStepOne.this, RegisterStepTwo.class );
                    intent.putExtra( "cn", customerNameInput.getText().toString().trim() );
                    intent.putExtra( "po", productCode );
                    startActivity( intent );
                    break;
                // 38912 follows a capture and starts compression; 38913 follows compression and
                // shows the thumbnail.
                case 38912:
                    compressPhoto();
                    break;
                case 38913:
                    showPhoto();
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews() {
        ( (TextView) findViewById( R.id.main_head_title ) ).setText( R.string.regist_title_one );
        findViewById( R.id.main_head_back ).setVisibility( View.VISIBLE );
        backImage = (ImageView) findViewById( R.id.main_head_back );
        // 返回
        backImage.setOnClickListener( this );

        stepButton = (Button) findViewById( R.id.regist_step );
        stepButton.setOnClickListener( this );

        customerNameInput = (EditText) findViewById( R.id.input_customer_name );
        userNameInput = (EditText) findViewById( R.id.input_user_name );
        idCardInput = (EditText) findViewById( R.id.input_id_card );
        idCardAddressInput = (EditText) findViewById( R.id.input_id_card_address );
        positivePicView = (ImageView) findViewById( R.id.positive_pic_08 );
        contraryPicView = (ImageView) findViewById( R.id.contrary_pic_08 );
        holderPicView = (ImageView) findViewById( R.id.holder_pic_08 );

        positivePicLayout = (RelativeLayout) findViewById( R.id.pic_positive_rl );
        // 拍照
        positivePicLayout.setOnClickListener( this );

        contraryPicLayout = (RelativeLayout) findViewById( R.id.pic_contrary_rl );
        // 拍照
        contraryPicLayout.setOnClickListener( this );
        holderPicLayout = (RelativeLayout) findViewById( R.id.pic_holder_rl );
        // 拍照
        holderPicLayout.setOnClickListener( this );
        // Builds the product checkboxes from productInfo, so onCreate must set productInfo before
        // calling initViews.
        loadProducts();
    }

    private void loadProducts() {
        try {
            // Parses the "rp" extra. Failures are reported through handler message 32, with a
            // WSError(35) standing in for any non-WSError exception. An empty or null list hides
            // the product group and leaves productCheckBoxes null.
            products = JsonResponseParser.parseRegistProducts( productInfo );
            if ( ( products != null ) && ( !products.isEmpty() ) ) {
                productCheckBoxes = new ArrayList<CheckBox>();
                findViewById( R.id.productNameCheckedGroup ).setVisibility( View.VISIBLE );
                LinearLayout productNameChecked = (LinearLayout) findViewById( R.id.productNameChecked );
                for ( int i = 0; i < products.size(); i++ ) {
                    final CheckBox checkBox = new CheckBox( this );
                    checkBox.setText( products.get( i ).name );
                    checkBox.setTextColor( Color.BLACK );
                    checkBox.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 15 );
                    checkBox.setTag( products.get( i ).code );
                    // This box is checked before its listener is attached, so no listener call
                    // runs for it and productCode keeps its initial value.
                    if ( "A20160105001".equals( products.get( i ).code ) ) {
                        checkBox.setChecked( true );
                    }
                    checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                            // Checking one box unchecks the others, which makes them
                            // single-choice. Unchecking a box that was checked re-enters this
                            // listener with isChecked false, and that call clears productCode
                            // again. validateInput therefore rereads the checked box before
                            // submitting.
                            productCode = "";
                            if ( isChecked ) {
                                productCode = (String) checkBox.getTag();
                                for ( CheckBox mCheckBox : productCheckBoxes ) {
                                    if ( mCheckBox == checkBox ) {
                                        continue;
                                    }
                                    mCheckBox.setChecked( false );
                                }
                            }
                        }
                    } );
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT );
                    checkBox.setLayoutParams( layoutParams );
                    productNameChecked.addView( checkBox, layoutParams );
                    productCheckBoxes.add( checkBox );
                }
            } else {
                findViewById( R.id.productNameCheckedGroup ).setVisibility( View.GONE );
            }
        } catch ( WSError e ) {
            AppLog.error( "StateInfo,failed:", e );
            MessageSender.sendMessage( handler, 32, e );
        } catch ( Exception e ) {
            AppLog.error( "final err,", e );
            MessageSender.sendMessage( handler, 32, new WSError( 35 ) );
        }
    }

    private void compressPhoto() {
        CommonUtils.showLoading( this );

        new Thread() {

            @Override
            public void run() {
                int displayHeight = AppContext.getDeviceHeight();
                // The square thumbnail side is one sixth of the device height; for example, a
                // height of 1920 gives a 320 by 320 thumbnail.
                int thumbHeight = displayHeight / 6;
                if ( currentPicType == 2 ) {
                    // Decodes a sampled copy bounded by 1024 by 768 and writes a compressed copy
                    // into the size range 50 to 200 that BitmapUtils applies. The slot's path is
                    // then replaced with the compressed "_c.jpg" file, so validateInput stores the
                    // compressed file's path.
                    Bitmap bm = BitmapUtils.decodeSampledFile( positivePicPath, 1024, 768 );
                    thumbnail = ThumbnailUtils.extractThumbnail( bm, thumbHeight, thumbHeight );
                    String bitMapPath = AppPaths.photoDir + System.currentTimeMillis() + "_c.jpg";
                    BitmapUtils.compressToSizeRange( bm, 50, 200, bitMapPath );
                    positivePicPath = bitMapPath;
                } else if ( currentPicType == 3 ) {
                    Bitmap bm = BitmapUtils.decodeSampledFile( contraryPicPath, 1024, 768 );
                    thumbnail = ThumbnailUtils.extractThumbnail( bm, thumbHeight, thumbHeight );
                    String bitMapPath = AppPaths.photoDir + System.currentTimeMillis() + "_c.jpg";
                    BitmapUtils.compressToSizeRange( bm, 50, 200, bitMapPath );
                    contraryPicPath = bitMapPath;
                } else if ( currentPicType == 4 ) {
                    Bitmap bm = BitmapUtils.decodeSampledFile( holderPicPath, 1024, 768 );
                    thumbnail = ThumbnailUtils.extractThumbnail( bm, thumbHeight, thumbHeight );
                    String bitMapPath = AppPaths.photoDir + System.currentTimeMillis() + "_c.jpg";
                    BitmapUtils.compressToSizeRange( bm, 50, 200, bitMapPath );
                    holderPicPath = bitMapPath;
                }
                // The thumbnail is shown through the handler because views may only be changed on
                // the main thread.
                handler.sendEmptyMessage( 38913 );
            }
        }.start();
    }

    /**
     * Runs on the main thread after compression and uses the shared thumbnail field written by the
     * worker thread.
     */
    private void showPhoto() {
        if ( currentPicType == 2 ) {
            positivePicView.setImageBitmap( thumbnail );
        } else if ( currentPicType == 3 ) {
            contraryPicView.setImageBitmap( thumbnail );
        } else if ( currentPicType == 4 ) {
            holderPicView.setImageBitmap( thumbnail );
        }
    }

    class CameraDialog extends AlertDialog {

        private int sampleType;

        /**
         * Centers the dialog window. sampleType picks the sample picture: 0 is the ID card back, 1
         * the front and 2 the photo holding the card.
         */
        protected CameraDialog( Context context, int theme, int sampleType ) {
            super( context );
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            window.setAttributes( lp );
            this.sampleType = sampleType;
        }

        @Override
        protected void onCreate( Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );
            setContentView( R.layout.mydialog_camara );
            // The camera button's listener is the activity, so its click is handled in onClick
            // under mydialog_camara_camara.
            findViewById( R.id.mydialog_camara_camara ).setOnClickListener( RegisterStepOne.this );
            if ( 0 == sampleType ) {
                ( (ImageView) findViewById( R.id.mydialog_camara_ima ) ).setImageResource( R.drawable.sfz_fm );
                ( (TextView) findViewById( R.id.mydialog_camara_titile ) ).setText( "身份证背面样例" );
            } else if ( 1 == sampleType ) {
                ( (ImageView) findViewById( R.id.mydialog_camara_ima ) ).setImageResource( R.drawable.sfz_zmm );
                ( (TextView) findViewById( R.id.mydialog_camara_titile ) ).setText( "身份证正面样例" );
            } else if ( 2 == sampleType ) {
                ( (ImageView) findViewById( R.id.mydialog_camara_ima ) ).setImageResource( R.drawable.sfz_zm );
                ( (TextView) findViewById( R.id.mydialog_camara_titile ) ).setText( "手持身份证样例" );
            }
        }
    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.mydialog_camara_camara:
                // No second capture is launched while one is pending. The dialog closes either
                // way.
                if ( !photoPending ) {
                    takePhotoWithPermission();
                }
                if ( ( cameraDialog != null ) && ( cameraDialog.isShowing() ) ) {
                    cameraDialog.dismiss();
                }
                break;
            case R.id.main_head_back:
                // Clears the shared account object before leaving. onResume also finishes this
                // activity whenever the object is null.
                AppContext.mainDevice = null;
                finish();
                break;
            case R.id.regist_step:// 第一步
                if ( validateInput() ) {
                    submitRegistration();
                }
                break;
            case R.id.pic_positive_rl:
                currentPicType = 2;
                // The front photo area sets slot 2 and shows sample 1, the back area sets slot 3
                // with sample 0, and the holder area sets slot 4 with sample 2.
                cameraDialog = new CameraDialog( this, R.style.MyDialogs, 1 );
                cameraDialog.show();
                break;
            case R.id.pic_contrary_rl:
                currentPicType = 3;
                cameraDialog = new CameraDialog( this, R.style.MyDialogs, 0 );
                cameraDialog.show();
                break;
            case R.id.pic_holder_rl:
                currentPicType = 4;
                cameraDialog = new CameraDialog( this, R.style.MyDialogs, 2 );
                cameraDialog.show();
                break;
            default:
                break;
        }
    }

    // 拍照权限申请
    private void takePhotoWithPermission() {
        // From API 23 the camera and storage permissions must be granted at run time before the
        // capture thread starts. Below that it starts at once.
        if ( Integer.valueOf( android.os.Build.VERSION.SDK_INT ) >= 23 ) {
            /**
             * 申请运行时权限
             */
            PermissionHelper.requestPermissions2( RegisterStepOne.this, 1, new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE },
                    new PermissionHelper.PermissionCallback() {

                        @Override
                        public void onGranted() {
                            new TakePhotoThread().start();
                        }

                        @Override
                        public void onDenied() {
                            CommonUtils.showToast( RegisterStepOne.this, "请先开启相机和存储权限" );
                        }
                    } );
        } else {
            new TakePhotoThread().start();
        }
    }

    // 检查用户输入的数据
    private boolean validateInput() {
        // Checks the fields in screen order, copying each into AppContext.mainDevice. The first
        // failure shows its hint and returns false, so later fields are neither checked nor
        // copied.
        AppContext.mainDevice.accountName = customerNameInput.getText().toString();
        if ( TextUtils.isEmpty( AppContext.mainDevice.accountName ) ) {
            CommonUtils.showToast( this, getString( R.string.regist_input_customer_name_hint ) );
            return false;
        }
        // The name may hold only digits and CJK characters from U+4E00 to U+9FA5. For example,
        // "张三" passes, while "Zhang" or a name with a space fails.
        String regx = "^[0-9\u4e00-\u9fa5]+$";
        if ( !AppContext.mainDevice.accountName.matches( regx ) ) {
            CommonUtils.showToast( this, getString( R.string.regist_input_customer_name_err_tips ) );
            return false;
        }
        AppContext.mainDevice.accountNumber = userNameInput.getText().toString();
        if ( TextUtils.isEmpty( AppContext.mainDevice.accountNumber ) ) {
            CommonUtils.showToast( this, getString( R.string.regist_input_usr_name_hint ) );
            return false;
        }
        int userNameLen = AppContext.mainDevice.accountNumber.length();
        // The user name must be 2 to 10 characters inclusive; "a" fails and "ab" passes.
        if ( ( userNameLen < 2 ) || ( userNameLen > 10 ) ) {
            CommonUtils.showToast( this, getString( R.string.regist_input_store_name_rules ) );
            return false;
        }
        // The ID card number is stored in the bankName field of AccountInfo and is checked by
        // IdCardUtils.
        AppContext.mainDevice.bankName = idCardInput.getText().toString();
        if ( TextUtils.isEmpty( AppContext.mainDevice.bankName ) ) {
            CommonUtils.showToast( this, getString( R.string.regist_id_card_hint ) );
            return false;
        }
        if ( !IdCardUtils.isValidIdCard( AppContext.mainDevice.bankName ) ) {
            CommonUtils.showToast( this, getString( R.string.regist_id_card_rules ) );
            return false;
        }
        AppContext.mainDevice.branchName = idCardAddressInput.getText().toString();
        if ( TextUtils.isEmpty( AppContext.mainDevice.branchName ) ) {
            CommonUtils.showToast( this, getString( R.string.regist_id_card_address_hint ) );
            return false;
        }
        // Strips the listed ASCII and full-width punctuation from the address, then requires only
        // letters, digits and CJK characters. For example, "北京市,朝阳区" becomes "北京市朝阳区" and passes,
        // while a space still fails. The stripped value is what gets stored.
        String regEx = "[`~!@#$%^&*()+=|{}':;',//[//].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile( regEx );
        Matcher m = p.matcher( AppContext.mainDevice.branchName );
        AppContext.mainDevice.branchName = m.replaceAll( "" );
        regx = "^[a-zA-Z0-9\u4e00-\u9fa5]+$";
        p = Pattern.compile( regx );
        if ( !p.matcher( AppContext.mainDevice.branchName ).matches() ) {
            CommonUtils.showToast( this, getString( R.string.regist_input_customer_address_err_tips ) );
            return false;
        }
        // The front, back and holder photo paths go into the province, city and cardNumber fields.
        // An empty path means that photo was never taken.
        AppContext.mainDevice.province = positivePicPath;
        if ( TextUtils.isEmpty( AppContext.mainDevice.province ) ) {
            CommonUtils.showToast( this, getString( R.string.raise_limit_pic_positive ) );
            return false;
        }
        AppContext.mainDevice.city = contraryPicPath;
        if ( TextUtils.isEmpty( AppContext.mainDevice.city ) ) {
            CommonUtils.showToast( this, getString( R.string.raise_limit_pic_contrary ) );
            return false;
        }
        AppContext.mainDevice.cardNumber = holderPicPath;
        if ( TextUtils.isEmpty( AppContext.mainDevice.cardNumber ) ) {
            CommonUtils.showToast( this, getString( R.string.raise_limit_pic_cardholder ) );
            return false;
        }
        // 没有产品列表时不创建复选框
        if ( productCheckBoxes != null ) {
            // Recomputes productCode from the checked box, which makes up for the listener having
            // cleared it. If no box is checked, it keeps the value the listener left, so an
            // unchecked list ends with an empty code and fails below.
            for ( CheckBox checkBox : productCheckBoxes ) {
                if ( checkBox.isChecked() ) {
                    productCode = (String) checkBox.getTag();
                }
            }
        }
        if ( TextUtils.isEmpty( productCode ) ) {
            CommonUtils.showToast( this, getString( R.string.perfect_information ) );
            return false;
        }
        return true;
    }

    // 报名检查
    private void submitRegistration() {
        if ( !checking ) {
            checking = true;
            CommonUtils.showLoading( this );
            new Thread() {

                @Override
                public void run() {
                    try {
                        HttpRequest request = new HttpRequest( "https://app.provider.example/mes/murc/checkInfo", "android" );
                        List<HttpRequest.NameValuePair> params = new ArrayList<HttpRequest.NameValuePair>();
                        // Sends the user name, ID card number, cleaned address, customer name and
                        // device uid under the keys the server expects.
                        params.add( request.new NameValuePair( "IDUN", AppContext.mainDevice.accountNumber ) );
                        params.add( request.new NameValuePair( "IDN", AppContext.mainDevice.bankName ) );
                        params.add( request.new NameValuePair( "IDA", AppContext.mainDevice.branchName ) );
                        params.add( request.new NameValuePair( "cn", AppContext.mainDevice.accountName ) );
                        params.add( request.new NameValuePair( "pn", AppContext.getDeviceUid() ) );
                        request.setParams( params );
                        Map<String, String> head = new HashMap<String, String>();
                        head.put( "loginKey", "YOUR_LOGIN_KEY" );
                        request.setHeaders( head );
                        HttpRequest.Response response = request.execute();
                        // A 200 response is still parsed by checkResult, which throws WSError for
                        // a rejected check, and that error goes to the catch below as message 32.
                        // A 504 is reported as WSError(36), and any other status as WSError(35).
                        if ( 200 == response.statusCode ) {
                            AppLog.info( "beginRaiseLimit, return :" + response.body );
                            JsonResponseParser.checkResult( response.body );
                            MessageSender.sendMessage( handler, 1089 );
                        } else if ( 504 == response.statusCode ) {
                            MessageSender.sendMessage( handler, 1090, new WSError( 36 ) );
                        } else {
                            MessageSender.sendMessage( handler, 1090, new WSError( 35 ) );
                        }
                    } catch ( WSError e ) {
                        AppLog.error( "regist, failed:", e );
                        MessageSender.sendMessage( handler, 32, e );
                    } catch ( Exception e ) {
                        AppLog.error( "final err,", e );
                        MessageSender.sendMessage( handler, 32, new WSError( 35 ) );
                    } finally {
                        // Cleared whatever the outcome, so the user can retry after a failure.
                        checking = false;
                    }
                }
            }.start();
        } else {
            CommonUtils.showToast( this, getString( R.string.regist_ing_check_msg ) );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Only a successful capture with request code 38400 assigns photoPath to the active slot
        // and starts compression. A cancelled capture leaves the slot unchanged.
        if ( ( resultCode == Activity.RESULT_OK ) && ( requestCode == 38400 ) ) {
            if ( currentPicType == 2 ) {
                positivePicPath = photoPath;
            } else if ( currentPicType == 3 ) {
                contraryPicPath = photoPath;
            } else if ( currentPicType == 4 ) {
                holderPicPath = photoPath;
            }
            this.handler.sendEmptyMessage( 38912 );
        }
        // Cleared on every result, including a cancel, so the camera button works again.
        photoPending = false;
        super.onActivityResult( requestCode, resultCode, data );
    }

    // 拍照线程
    private class TakePhotoThread extends Thread {

        private Uri photoUri;

        @Override
        public void run() {
            Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            intent.putExtra( Intent.EXTRA_TITLE, "TakePhoto" );
            // A new timestamped file under AppPaths.photoDir, with its directory created if
            // needed. onActivityResult reads this shared field.
            photoPath = AppPaths.photoDir + System.currentTimeMillis() + ".jpg";
            File photo = new File( photoPath );
            if ( !photo.getParentFile().exists() ) {
                photo.getParentFile().mkdirs();
            }
            // From API 24 the camera app gets a FileProvider content URI under the app's provider
            // authority; older versions get a plain file URI.
            if ( Build.VERSION.SDK_INT >= 24 ) {
                photoUri = FileProvider.getUriForFile( RegisterStepOne.this, "com.jalsafen.ttfzf.fileprovider", photo );
            } else {
                photoUri = Uri.fromFile( photo );
            }
            intent.putExtra( "mime_type", "image/jpeg" );
            intent.putExtra( MediaStore.EXTRA_OUTPUT, photoUri );
            startActivityForResult( intent, 38400 );
            // Set after the launch call and cleared in onActivityResult.
            photoPending = true;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Restores the capture path and active slot so a result that arrives after recreation
        // still lands in the right slot.
        if ( savedInstanceState != null ) {
            photoPath = savedInstanceState.getString( "photoPath" );
            currentPicType = savedInstanceState.getInt( "currentPicType", currentPicType );
        }
        setContentView( R.layout.regist_layout_one );
        // The starting intent must carry extras with the "rp" product JSON, which initViews then
        // uses to build the checkboxes.
        productInfo = getIntent().getExtras().getString( "rp" );
        initViews();
        // Created after the views, and on each onCreate. validateInput and the submit thread write
        // and read this shared object.
        AppContext.mainDevice = new AccountInfo();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putString( "photoPath", photoPath );
        outState.putInt( "currentPicType", currentPicType );
    }

    @Override
    public boolean onKeyDown( int key_code, KeyEvent event ) {
        switch ( key_code ) {
            // The hardware back key is consumed, so leaving goes through the header back button,
            // which also clears mainDevice.
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown( key_code, event );
        }
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        // Only logs. The new intent is not read, so productInfo keeps the value set in onCreate.
        AppLog.info( "ss" );
    }

    @Override
    protected void onPause() {
        // Dismisses any loading dialog so it does not outlive the visible screen.
        CommonUtils.dismissLoading();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // When the shared account object has been cleared, the activity finishes instead of
        // showing a form with no object behind it.
        if ( AppContext.mainDevice == null ) {
            finish();
        }
        super.onResume();
    }
}
