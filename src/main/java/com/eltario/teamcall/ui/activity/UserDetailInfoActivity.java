/*
 * Lets the signed-in user view and change their display name and head picture. A picture comes
 * from the camera, which writes it to a timestamped file, or from the gallery. Either way it then
 * goes through the system crop activity, which writes a 480 by 480 square straight into the
 * per-user head image file, and the result handler loads that file back into the round image view.
 * Request codes 160, 161 and 162 tie each permission request and activity result back to the
 * gallery, camera and crop steps. pictureFile, captureUri and cropUri carry state between these
 * steps and are kept across recreation. A name edit goes through a dialog and then UserApi on an
 * io thread, and only a successful reply updates the stored name and the label.
 */
package com.eltario.teamcall.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.eltario.android.utils.RegexUtils;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.dialogs.CustomInputDialogFragment;
import com.eltario.teamcall.ui.dialogs.TwoOptionDialogFragment;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.customview.CircleImageView;
import com.eltario.teamcall.ui.dialog.CustomInputDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserDetailInfoActivity extends BasicActivity {

    TextView nameTextView;
    TextView telTextView;
    private CircleImageView headImageView;

    /**
     * Camera output file, set by openCamera; onActivityResult checks for this file under code 161
     * to tell whether a photo was taken.
     */
    private File pictureFile;
    /**
     * Per-user head picture, set in initViews; cropImage points the cropper's output at it, so
     * initViews must run first.
     */
    private File headImageFile;
    /**
     * Uri handed to the camera for pictureFile: a FileProvider content Uri on Android 7 and up, a
     * file Uri below. The cropper later reads the photo from it.
     */
    private Uri captureUri;
    /**
     * Where the cropper writes its result; saveCroppedBitmap reads the image back from here.
     */
    private Uri cropUri;

    /**
     * Crop output size in pixels; together with aspect 1:1 it gives a 480 by 480 square.
     */
    private static int cropWidth = 480;
    private static int cropHeight = 480;

    /**
     * Holds the pending name update so that onDestroy can dispose it.
     */
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_info);
        initViews();
        // Recreated while the camera or the cropper was open: their answer needs these again.
        if (savedInstanceState != null) {
            pictureFile = (File) savedInstanceState.getSerializable("picture_file");
            captureUri = savedInstanceState.getParcelable("capture_uri");
            cropUri = savedInstanceState.getParcelable("crop_uri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pictureFile is a File and so Serializable, and both Uris are Parcelable; a null field is
        // stored as null and read back as null.
        outState.putSerializable("picture_file", pictureFile);
        outState.putParcelable("capture_uri", captureUri);
        outState.putParcelable("crop_uri", cropUri);
    }

    /**
     * 初始化控件
     */
    public void initViews() {

        headImageView = (CircleImageView) findViewById(R.id.activity_self_info_headImage);
        telTextView = (TextView) findViewById(R.id.activity_self_info_nav_bar_tel_tel);
        nameTextView = (TextView) findViewById(R.id.activity_self_info_name);

        // Phone and name are filled in only for a signed-in user; an empty stored name leaves the
        // layout's default text.
        if (UserPreferences.isAuth()) {
            telTextView.setText(UserPreferences.getLoginTel());
            String userName = UserPreferences.getUserName(UserPreferences.getLoginTel());
            if (!userName.isEmpty()) {
                nameTextView.setText(userName);
            }
        }

        // For login phone T the picture lives at the app's external files dir plus
        // users/T/pic/header_img/T.png.
        headImageFile = new File(getExternalFilesDir("/users/" + UserPreferences.getLoginTel() + "/pic/header_img"),
                UserPreferences.getLoginTel() + ".png");
        // Without a saved picture the default resource is shown.
        if (headImageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(headImageFile.getAbsolutePath());
            headImageView.setImageBitmap(bitmap);
        } else {
            headImageView.setImageResource(R.mipmap.info_user_my_pho);
        }
    }

    public void onClickPhoto(View view) {
        // Option 0 takes a photo and option 1 picks from the gallery. On Android 6 and up each
        // first checks its runtime permissions, and if any is missing it asks under the same code
        // that the later activity result uses, so onRequestPermissionsResult can resume the right
        // path.
        TwoOptionDialogFragment.newInstance("", "从手机相册选择")
                .setOptionListener(new TwoOptionDialogFragment.OptionListener() {
                    @Override
                    public void onOptionSelected(int selected) {
                        if (selected == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The camera path needs both camera and storage write permission;
                                // if either is missing, both are requested.
                                if (ContextCompat.checkSelfPermission(UserDetailInfoActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                        || ContextCompat.checkSelfPermission(UserDetailInfoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(
                                            UserDetailInfoActivity.this,
                                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            161);
                                } else {
                                    openCamera();
                                }
                            } else {
                                openCamera();
                            }

                        } else if (1 == selected) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(UserDetailInfoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(
                                            UserDetailInfoActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            160);
                                } else {
                                    pickImageFromGallery();
                                }
                            } else {
                                pickImageFromGallery();
                            }
                        }
                    }
                })
                .show(getFragmentManager(), "IosDialogOnClickPhoto");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 160 resumes the gallery path and 161 the camera path, but only when everything asked for
        // was granted; otherwise a toast is shown.
        switch (requestCode) {
            case 160:
                // An interrupted request answers with no results.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery();
                } else {
                    Toast.makeText(this, "对不起你没有同意该权限", Toast.LENGTH_LONG).show();
                }
                break;
            case 161:
                // Results follow the order requested, so index 0 is CAMERA and index 1 is
                // WRITE_EXTERNAL_STORAGE; an array shorter than two counts as refused.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    Toast.makeText(this, "对不起你没有同意该权限", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }


    private void pickImageFromGallery() {
        // The chosen item's Uri comes back in the result intent's data under code 160.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        startActivityForResult(pickIntent, 160);
    }

    private void openCamera() {
        // Each shot gets a new timestamped name in the app's Pictures dir, e.g. 1500000000000.png.
        // The file is kept in a field because the camera writes there and returns no image in its
        // result.
        pictureFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                String.valueOf(System.currentTimeMillis()) + ".png");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);

        // From Android 7 a file Uri given to another app throws, so the file is shared through
        // FileProvider and the intent carries a read grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            captureUri = FileProvider.getUriForFile(this, "com.eltario.teamcall.file.pd", pictureFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            captureUri = Uri.fromFile(pictureFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

        startActivityForResult(intent, 161);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, picker or cropper skips all handling here, including the call to
        // super.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 160:
                    // The gallery returns the picked image's Uri in data; with no data nothing is
                    // cropped.
                    if (null != data) {
                        cropImage(data.getData());
                    }
                    break;
                case 161:
                    // 如果已经拍摄了 图片，则裁剪图片
                    if (pictureFile.exists()) {
                        cropImage(captureUri);
                    }
                    break;
                // The cropper has already written to cropUri; data is only checked for presence
                // before that file is read back.
                case 162:
                    if (null != data) {
                        saveCroppedBitmap(data);
                    }
                    break;

                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void cropImage(Uri uri) {
        // The crop result goes to headImageFile through a file Uri, so a finished crop directly
        // replaces the stored head picture.
        cropUri = Uri.fromFile(headImageFile);

        final Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Aspect 1:1 with an output of cropWidth by cropHeight asks the cropper for a 480 by 480
        // square.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", cropWidth);
        intent.putExtra("outputY", cropHeight);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        // With return-data false the cropper writes to EXTRA_OUTPUT instead of returning a bitmap
        // in the intent, and saveCroppedBitmap reads from that output.
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 162);
    }

    private void saveCroppedBitmap(Intent data) {
        data.getExtras();
        Bitmap bitmap;
        FileOutputStream out = null;
        try {
            // Reads back what the cropper wrote, shows it, then writes it again as PNG over
            // headImageFile. PNG is lossless, so the quality value 40 does not change the output.
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(cropUri));
            headImageView.setImageBitmap(bitmap);

            out = new FileOutputStream(headImageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 40, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // out stays null if opening the file failed, so only a stream that was opened gets
            // closed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 修改姓名
     */
    public void onClickName(View view) {
        // The dialog starts with the current stored name. An empty answer only shows a toast, an
        // answer that RegexUtils.isNoWhitespaceToken rejects shows an error toast, and any other
        // answer starts the loading view and the update.
        CustomInputDialogFragment.newInstance(
                new CustomInputDialog.Param("", "请输入姓名，方便好友识别"
                        , "请输入不超过16个字", "", "", UserPreferences.getUserName(UserPreferences.getLoginTel())))
                .setInputListener(new CustomInputDialogFragment.InputListener() {
                    @Override
                    public void onInput(String name) {
                        if (name.isEmpty()) {
                            showToast("");
                        } else if (!RegexUtils.isNoWhitespaceToken(name)) {
                            showToast("输入姓名不合理");
                        } else {
                            showLoading("");
                            updateName(name);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                })
                .show(getFragmentManager(), "UserUpdateInfoFragment_tip");
    }

    //回退
    public void onClickBackInSelfInfoActivity(View view) {
        if (!isFinishing()) {
            finish();
        }
    }

    private void updateName(final String name) {
        // Once subscribed, the request is made on an io thread; the callback turns success into
        // true and failure into false, and the value is handled on the main thread.
        disposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                UserApi.updateUserInfo(name, new ApiCallback<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement result) {
                        emitter.onNext(true);
                    }

                    @Override
                    public void onError(ApiResult error) {
                        // The error message is shown here, before false reaches the main thread.
                        showToast(error.getMessage());
                        emitter.onNext(false);
                    }
                });
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) {
                        handleResult(success);
                    }

                    public void handleResult(Boolean success) {
                        // Only true stores the name for the login phone and updates the label; the
                        // loading view is dismissed either way, and also on a stream error below.
                        if (success) {
                            UserPreferences.setUserName(UserPreferences.getLoginTel(), name);
                            nameTextView.setText(name);
                        }

                        dismissLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable t) {
                        dismissLoading();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing keeps a late API answer from reaching the views or the stored name after the
        // activity is gone; nulling the field makes a repeat call do nothing.
        if (null != disposable) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
            disposable = null;
        }
    }
}
