/*
 * Shows a live camera preview in a SurfaceView, takes one JPEG shot or lets the user pick one
 * gallery image, stores that image's path in the FunnyPicDataBase pic table and then routes to
 * "/funny_pic/change_clothing". The camera is opened by initCamera on first visibility, resume and
 * unhide, but its preview only starts once a surface holder exists, so the SurfaceHolder callbacks
 * finish the setup. The camera field is the shared state. releaseCamera nulls it so that the next
 * initCamera, switchCamera or post-shot path opens a fresh one. A shot clears previewing until the
 * picture callback restarts the preview.
 */
package com.velletia.camera.funnypic.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModel

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.wao.common.BaseFragment
import com.wao.common.router.KueRouter
import com.wao.common.utils.LogUtils
import com.wao.common.utils.ScreenUtils
import com.velletia.camera.R
import com.velletia.camera.core.data.template.TemplateInfo
import com.velletia.camera.funnypic.LogPrinter
import com.velletia.camera.funnypic.room.FunnyPicDataBase
import com.velletia.camera.funnypic.room.AddPicEntity
import com.velletia.camera.utils.CameraHelper
import com.velletia.camera.utils.ImageEngineProvider
import com.velletia.camera.utils.ImageSaver
import datareport.DataReporter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 生成表情包相机页面
 */
class CameraConformFragment : BaseFragment(), SurfaceHolder.Callback {

    val TAG = "CameraFragment"
    /**
     * Null whenever no camera is open: before the first open, after releaseCamera, or after
     * Camera.open failed.
     */
    var camera: Camera? = null
    var surfaceHolder: SurfaceHolder? = null
    var cameraHelper: CameraHelper? = null
    @Autowired
    lateinit var viewModelChangeClothing: ViewModel

    //屏幕的宽高
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    private lateinit var file: File

    var orientation: Int = 0

    private var pendingCount = 0
    private var retryCount = 0
    /**
     * True after startPreview, false from a shot until the preview starts again.
     */
    private var previewing = true // 追踪预览状态
    /**
     * Index passed to Camera.open. It starts at 1 and switchCamera cycles it through every camera
     * the device reports.
     */
    private var cameraId = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_custom_camera, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Safe to reach after surfaceDestroyed has already released the camera, because
        // releaseCamera does nothing when the field is null.
        releaseCamera()
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()

        // initCamera runs before initView, so on first visibility surfaceHolder is still null and
        // only the camera is opened; surfaceCreated then starts the preview.
        initCamera()
        initView()
        bindClickListeners()
    }

    /**
     * Each button sends its own event code to DataReporter. The back button reports before
     * navigating, while the other buttons report after their action has started.
     */
    private fun bindClickListeners() {

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            DataReporter.report("mt_tpic", "c", "6", source = "3")
            router.back()
        }

        requireView().findViewById<ImageView>(R.id.iv_flip_lens).setOnClickListener {
            switchCamera()
            DataReporter.report("mt_tpic", "c", "3", source = "3")
        }

        requireView().findViewById<ImageView>(R.id.iv_take_photo).setOnClickListener {
            takePhoto()
            DataReporter.report("mt_tpic", "c", "1", source = "3")
        }

        requireView().findViewById<ImageView>(R.id.iv_enter_album).setOnClickListener {
            openGallery2()
            DataReporter.report("mt_tpic", "c", "2", source = "3")
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // initCamera only opens a camera when none is open, so this call and the one in
            // onResume never open a second one.
            initCamera()
        }
    }

    override fun onResume() {
        super.onResume()
        initCamera()
    }

    private fun initCamera() {
        cameraHelper = CameraHelper.getInstance()

        //宽
        screenWidth = ScreenUtils.screenWidth
        //高
        screenHeight = ScreenUtils.screenHeight

        if (camera == null) {
            camera = openCamera(cameraId)
            // When a holder already exists, the preview starts right away. Otherwise the surface
            // callbacks start it later.
            surfaceHolder?.let {
                startPreview(camera, surfaceHolder)
            }
        }

    }

    private fun openCamera(cameraId: Int): Camera? {
        return try {
            // Camera.open throws when the camera is busy or missing. The error is logged and null
            // is returned, and startPreview then skips the preview.
            Camera.open(cameraId)
        } catch (e: Exception) {
            LogUtils.tag(TAG).d(e.message ?: "异常")
            null
        }
    }

    private fun initView() {
        val sfPreview = requireView().findViewById<SurfaceView>(R.id.surface_view)
        surfaceHolder = sfPreview.holder
        // Registering the fragment as the callback lets surface creation, resizing and destruction
        // start, restart or release the camera.
        surfaceHolder?.addCallback(this)
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        if (camera != null) {
            // The running preview is stopped first because setupCameraParameters changes the
            // preview size, which Camera does not allow while previewing.
            camera?.stopPreview()
        }

        startPreview(camera, holder!!)
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        startPreview(camera, holder!!)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        // The camera is let go with the surface. initCamera reopens it on the next resume or
        // unhide.
        releaseCamera()
    }

    /**
     * 预览
     */
    private fun startPreview(camera: Camera?, holder: SurfaceHolder?) {
        // A camera that could not be opened has no preview.
        camera ?: return
        try {
            // Parameters and the surface size are applied before the display is attached and the
            // preview starts.
            setupCameraParameters(camera)

            camera.setPreviewDisplay(holder)

            // Runs on every preview start, so the helper always gets the camera and id that are
            // currently open.
            cameraHelper?.initialize(requireActivity(), cameraId, camera)

            //预览
            camera.startPreview()
            previewing = true
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun releaseCamera() {
        LogUtils.tag(TAG).d("相机资源释放")

        // Stop and release camera
        camera?.run {
            // The preview callback is cleared before stopping. After release the object is
            // unusable, which is why the field is nulled.
            setPreviewCallback(null)
            stopPreview()
            release()
            camera = null
        }
    }

    /**
     * 设置参数
     */
    private fun setupCameraParameters(camera: Camera) {
        //获取摄像头参数
        val parameters = camera.parameters

        // Set auto-focus mode
        if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            // When continuous-picture focus is not offered, the camera's own default focus mode
            // stays in place.
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }

        // Set JPEG quality and sizes
        parameters.jpegQuality = 100
        // Preview and picture both use 640x480, a 4:3 size, where the camera supports it.
        if (parameters.supportedPreviewSizes.any { it.width == 640 && it.height == 480 }) parameters.setPreviewSize(640, 480)
        // When 640x480 is not offered, the camera keeps its default preview or picture size.
        if (parameters.supportedPictureSizes.any { it.width == 640 && it.height == 480 }) parameters.setPictureSize(640, 480)

        //设置Camera参数
        camera.parameters = parameters

        //设置控件比例
        // Height is width × 4 / 3 to match the fixed 640x480 preview, so a 1080-pixel-wide screen
        // gives a 1440-pixel-tall preview.
        val params = FrameLayout.LayoutParams(screenWidth, screenWidth * 4 / 3)
        val surfaceView = requireView().findViewById<SurfaceView>(R.id.surface_view)
        surfaceView.layoutParams = params
    }

    private fun takePhoto() {
        // One shot at a time: the preview stops with a shot and takePicture needs it running.
        camera?.takeIf { previewing }?.let {
            previewing = false
            it.takePicture(null, null, Camera.PictureCallback { data, _ ->
                val bm = BitmapFactory.decodeByteArray(data,0,data?.size ?: 0)
                LogPrinter.print("-------------> ${data?.size}")
                // When applyEffect yields null, nothing is saved, but the flow still navigates and
                // restarts the preview.
                var bitmap = cameraHelper?.applyEffect(cameraId, bm)
                if (bitmap != null) {
                    val sourcePath = saveBitmapToFile(bitmap, context)
                    // An empty path means nothing was written, so no picture is stored.
                    if (sourcePath.isNotEmpty()) FunnyPicDataBase.getDatabase(requireContext()).getAddPicDao().insert(
                            AddPicEntity(2, sourcePath, System.currentTimeMillis())
                    )
                }
                // Navigation happens whether or not the save and insert succeeded.
                router.forward("/funny_pic/change_clothing")
                //释放资源
                if (!bm.isRecycled) {
                    bm.recycle()
                }
                // The isRecycled check prevents a second recycle when applyEffect returned bm
                // itself.
                if (bitmap != null && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
                // Preview stops after a capture, so the camera in use is released, reopened and
                // previewed again.
                releaseCamera()
                // The same cameraId is reopened, so a shot never changes the lens.
                camera = openCamera(cameraId)
                startPreview(camera, surfaceHolder)
            })
        }
    }

    /**
     * bitmap保存为文件
     */
    fun saveBitmapToFile(bitmap: Bitmap,context: Context?): String {
        // Returns an empty path when there is no context, no folder or a failed write.
        if (null == context) return ""
        var selfCameraPath = context.getExternalFilesDir("").toString()
        val outDir = File(selfCameraPath, "self_camera_path")
        if (!outDir.exists()) {
            // mkdir creates only the last folder. Its outcome is checked through exists() below.
            outDir.mkdir()
        }
        if (outDir.exists()) {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
            val date = Date(System.currentTimeMillis())
            // The name is a second-resolution timestamp followed by ImageSaver's randomString(8)
            // and ".jpg".
            var fileName = simpleDateFormat.format(date) + ImageSaver.instance.randomString(8) + ".jpg"
            // The name is kept on the shared ImageSaver instance and read back from it, so
            // ImageSaver holds the latest saved file name.
            ImageSaver.instance.fileName = fileName
            // Assigned to the field, whose absolute path is the success return value.
            file = File(outDir.toString(), ImageSaver.instance.fileName)
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(file)
                // compress reports a failed write (e.g. a full disk) by returning false.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) return ""
                // Flushed here. The stream is closed in finally, which also runs on each early
                // return.
                fos.flush()
                LogUtils.tag("luban").d("压缩前的绝对路径" + file.absolutePath)
                LogUtils.tag("ViewUtils").d(file.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                // The file was not written: no path.
                return ""
            } finally {
                fos?.run {
                    try {
                        close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        } else return ""

        return file.absolutePath
    }

    /**
     * 切换镜头
     */
    fun switchCamera() {
        releaseCamera()
        // With 2 cameras, index 1 becomes (1+1)%2 = 0 and 0 becomes 1. With one camera the index
        // stays 0. The old camera is released first so only one is open at a time.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras()
        camera = openCamera(cameraId)
        startPreview(camera, surfaceHolder)
    }

    /**
     * 打开相册
     */
    private fun openGallery2() {
        // Single image selection with compression on and no in-picker camera. The chosen image
        // arrives in GalleryResultListener.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineProvider.engine())
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(false)
                .isCompress(true)
                .isCamera(false)
                .isWeChatStyle(true)
                .forResult(GalleryResultListener())
    }

    private inner class GalleryResultListener : OnResultCallbackListener<LocalMedia> {
        @SuppressLint("LogNotTimber")
        override fun onResult(result: MutableList<LocalMedia>) {
            if (result.size > 0) {
                // Because compression is enabled, the compressed copy's path is used, not the
                // original.
                val imagePath = result[0].compressPath
                // Stored on ImageSaver, which shows that selection holds the path of the picked
                // image.
                ImageSaver.instance.sourcePath = imagePath
                LogUtils.tag("Path").d(imagePath)
                val info = TemplateInfo()
                info.firstLevelId = Int.MIN_VALUE
                requireContext().run {
                    // Written with the same first argument, 2, that takePhoto uses, so picked and
                    // shot images are inserted alike.
                    FunnyPicDataBase.getDatabase(this).getAddPicDao().
                    insert(AddPicEntity(2, imagePath, System.currentTimeMillis()))
                }
                // Uses KueRouter rather than the fragment's router, but targets the same route as
                // a shot.
                KueRouter.forward("/funny_pic/change_clothing")
            }
        }

        // 取消照片
        override fun onCancel() {

        }
    }

}
