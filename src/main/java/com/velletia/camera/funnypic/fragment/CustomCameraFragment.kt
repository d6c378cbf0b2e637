/*
 * Shows a live camera preview and lets the user take a photo or pick one from the gallery; the
 * image path is stored in the FunnyPicDataBase add-pic table, and then the app moves on to
 * "/funny_pic/change_clothing". prepareCamera opens the camera when the fragment is first visible,
 * on resume and when it is unhidden. The SurfaceHolder callbacks start the preview once a surface
 * exists and release the camera when the surface goes away. releaseCamera sets the camera field to
 * null, and that is what lets prepareCamera, flipCamera and the capture callback open a new
 * camera. The ready flag blocks another capture until startPreview succeeds again.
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

@Route(path = "/funny_pic/change_clothing_make_pic")
class CustomCameraFragment : BaseFragment(), SurfaceHolder.Callback {

    /**
     * Null when no camera is open or opening failed; prepareCamera opens a camera only while this
     * is null.
     */
    var camera: Camera? = null
    /**
     * Set by initView; prepareCamera skips starting the preview until this exists.
     */
    var surfaceHolder: SurfaceHolder? = null
    /**
     * Reassigned from CameraHelper.getInstance() in each prepareCamera, bound to the camera at
     * each preview start and used to process captured bitmaps.
     */
    var imageProcessor: CameraHelper? = null
    /**
     * Index passed to Camera.open; flipCamera cycles it modulo the camera count, so with 2 cameras
     * 1 becomes 0 and 0 becomes 1.
     */
    private var cameraId: Int = 1
    val TAG = "CameraFragment"
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    var mode: Int = 0
    private var pendingLevel = 0
    private var pendingCount = 0

    /**
     * Filled in by the ARouter injector from the "viewModelChangeClothing" argument.
     */
    @Autowired
    lateinit var viewModelChangeClothing: ViewModel

    private lateinit var photoFile: File

    /**
     * False from the moment a picture is requested until startPreview succeeds again, so repeated
     * taps during a capture do nothing.
     */
    private var ready = true

    /**
     * Handles the gallery picker's result; only the first selected item is used, and an empty
     * result or a cancel does nothing.
     */
    private inner class AlbumResultListener : OnResultCallbackListener<LocalMedia> {
        @SuppressLint("LogNotTimber")
        override fun onResult(result: MutableList<LocalMedia>) {
            if (result.isNotEmpty()) {
                // The picker is opened with isCompress(true), so the compressed path is the one
                // read.
                val compressPath = result[0].compressPath
                ImageSaver.instance.setCompressPath(compressPath)
                LogUtils.tag("Path").d(compressPath)
                TemplateInfo().setFirstLevelId(Int.MIN_VALUE)

                // Stored with the same first argument 2 and timestamp form as a photo taken in
                // takePhoto.
                FunnyPicDataBase.getDatabase(requireContext()).getAddPicDao().insert(AddPicEntity(
                    2, compressPath, System.currentTimeMillis()
                )
                )

                KueRouter.forward("/funny_pic/change_clothing")
            }
        }

        override fun onCancel() {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_custom_camera, container, false)
    }

    /**
     * releaseCamera does nothing when the camera is already null, so calling it after
     * surfaceDestroyed has no further effect.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseCamera()
    }

    /**
     * On the first call the holder does not exist yet, so the camera opens without a preview and
     * surfaceCreated starts the preview later.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        prepareCamera()
        initView()
        bindClickListeners()
    }

    /**
     * The holder is already set here, so a camera released while hidden is reopened and its
     * preview restarted.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            prepareCamera()
        }
    }

    /**
     * Because prepareCamera opens only when camera is null, a call with an open camera just
     * refreshes the screen size and helper.
     */
    override fun onResume() {
        super.onResume()
        prepareCamera()
    }

    /**
     * The preview is stopped first because startPreview reapplies preview and picture sizes
     * through setupCamera.
     */
    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        camera?.stopPreview()
        startPreview(camera, holder!!)
    }

    /**
     * If the camera is still null, startPreview returns at once.
     */
    override fun surfaceCreated(holder: SurfaceHolder?) {
        startPreview(camera, holder!!)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        releaseCamera()
    }

    /**
     * Requires a non-null camera and a created view. The SurfaceView gets the screen width and a
     * height 4/3 of it, e.g. 1080 wide gives 1080x1440, the 640x480 shape turned upright.
     */
    private fun setupCamera(camera: Camera?) {
        val params = camera!!.parameters

        // Continuous picture focus is set only when the camera lists it; otherwise the default
        // mode stays.
        if (params.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }

        // Preview and picture share the same 640x480 size where the camera supports it, so the
        // saved image matches the framed view.
        params.jpegQuality = 100
        if (params.supportedPreviewSizes.any { it.width == 640 && it.height == 480 }) params.setPreviewSize(640, 480)
        if (params.supportedPictureSizes.any { it.width == 640 && it.height == 480 }) params.setPictureSize(640, 480)
        // Changes to params take effect only once they are written back here.
        camera.parameters = params

        val layoutParams = FrameLayout.LayoutParams(screenWidth, screenWidth * 4 / 3)
        val mSurfaceView = requireView().findViewById<SurfaceView>(R.id.surface_view)
        mSurfaceView.layoutParams = layoutParams
    }

    /**
     * ready becomes true only after every step succeeds; an IOException leaves it unchanged.
     */
    private fun startPreview(camera: Camera?, holder: SurfaceHolder?) {
        // A camera that could not be opened has no preview.
        camera ?: return
        try {
            setupCamera(camera)
            camera?.setPreviewDisplay(holder)
            // Bound again on every start because each reopen yields a new Camera instance.
            imageProcessor?.bindCamera(requireActivity(), cameraId, camera)
            camera?.startPreview()
            ready = true
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @Suppress("DEPRECATION")
    private fun takePhoto() {
        if (!ready) return
        ready = false
        this.camera?.takePicture(null, null, object : Camera.PictureCallback {
            override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data?.size ?: 0)
                LogPrinter.print("-------------> ${data?.size}")
                // The processed bitmap, not the raw decode, is what gets saved.
                val resultBitmap = imageProcessor?.processImage(cameraId, bitmap)

                if (resultBitmap != null) {
                    val saved = saveBitmap(resultBitmap, context)
                    // An empty path means nothing was written, so no picture is stored.
                    if (saved.isNotEmpty()) FunnyPicDataBase.getDatabase(requireContext()).getAddPicDao().insert(
                        AddPicEntity(2, saved, System.currentTimeMillis())
                    )
                }

                // Navigation happens whether or not a file was saved.
                router.forward("/funny_pic/change_clothing")

                if (!bitmap.isRecycled) bitmap.recycle()
                if (resultBitmap != null && !resultBitmap.isRecycled) resultBitmap.recycle()

                // takePicture leaves the preview stopped, so the camera in use is released, reopened
                // and the preview restarted to keep the viewfinder live.
                releaseCamera()
                // The qualified name is needed because the callback parameter named camera hides
                // the field.
                this@CustomCameraFragment.camera = openCamera(cameraId)
                startPreview(this@CustomCameraFragment.camera, this@CustomCameraFragment.surfaceHolder)
            }
        })
    }

    /**
     * Registers this fragment as the holder's callback, so surface events drive preview start and
     * camera release.
     */
    private fun initView() {
        val surfaceView = requireView().findViewById<SurfaceView>(R.id.surface_view)
        surfaceHolder = surfaceView.holder
        surfaceHolder?.addCallback(this)
    }

    /**
     * Single image, compressed, with no camera entry in the picker; the result goes to
     * AlbumResultListener.
     */
    private fun openGallery4() {
        PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
            .imageEngine(ImageEngineProvider.engine()).selectionMode(PictureConfig.SINGLE)
            .isSingleDirectReturn(false).isCompress(true).isCamera(false).isWeChatStyle(true).
                forResult(AlbumResultListener())
    }

    /**
     * Any failure, such as a missing id or a camera in use, is logged and returned as null, and
     * startPreview treats null as no preview.
     */
    private fun openCamera(cameraId: Int): Camera? {
        return try {
            Camera.open(cameraId)
        } catch (e: Exception) {
            LogUtils.tag(TAG).d(e.message ?: "异常")
            null
        }

    }

    private fun prepareCamera() {
        imageProcessor = CameraHelper.getInstance()

        // 获取屏幕的宽度和高度
        screenWidth = ScreenUtils.getScreenWidth()
        screenHeight = ScreenUtils.getScreenHeight()

        if (camera == null) {
            camera = openCamera(cameraId)
            if (surfaceHolder != null)
                startPreview(camera, surfaceHolder)
        }
    }

    /**
     * Each click also sends a DataReporter event: after acting for capture, flip and album, and
     * before navigating for back.
     */
    private fun bindClickListeners() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        val flipButton = requireView().findViewById<ImageView>(R.id.iv_flip_lens)
        val listener = View.OnClickListener {
            DataReporter.report("mt_tpic", "c", "6", source = "3")
            router.back()
        }
        toolbar.setNavigationOnClickListener(listener)

        flipButton.setOnClickListener {
            flipCamera()
            DataReporter.report("mt_tpic", "c", "3", source = "3")
        }

        val btnTakePhoto = requireView().findViewById<ImageView>(R.id.iv_take_photo)

        btnTakePhoto.setOnClickListener {
            takePhoto()
            DataReporter.report("mt_tpic", "c", "1", source = "3")
        }

        val openMedia = requireView().findViewById<ImageView>(R.id.iv_enter_album)
        openMedia.setOnClickListener {
            openGallery4()
            DataReporter.report("mt_tpic", "c", "2", source = "3")
        }


    }

    /**
     * Clears the preview callback and stops the preview before release; setting the field to null
     * lets later calls open a new camera.
     */
    private fun releaseCamera() {
        LogUtils.tag(TAG).d("相机资源释放")
        if (camera != null) {
            camera?.setPreviewCallback(null)
            camera?.stopPreview()
            camera?.release()
            camera = null
        }
    }

    /**
     * With a single camera, id 1 becomes (1 + 1) % 1 = 0, so the same lens is reopened.
     */
    fun flipCamera() {
        releaseCamera()
        val cameraCount = Camera.getNumberOfCameras()
        cameraId = (cameraId + 1) % cameraCount
        camera = openCamera(cameraId)
        startPreview(camera, surfaceHolder)
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into "self_camera_path" under the app's external
     * files dir and returns the absolute path. The name is a yyyy-MM-dd-HH-mm-ss timestamp, then
     * randomString(8), then ".jpg".
     */
    fun saveBitmap(bitmap: Bitmap, context: Context?): String {
        // With no context, no folder or a failed write the path is empty.
        context ?: return ""

        // 定义文件夹目录
        val externalDir = context.getExternalFilesDir("").toString()
        val outDir = File(externalDir, "self_camera_path")
        // If mkdir fails, the following exists check returns the empty path.
        if (!outDir.exists()) {
            outDir.mkdir()
        }
        if (outDir.exists()) {
            // 图片名称
            val format = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
            val date = Date(System.currentTimeMillis())
            // The name is stored on the ImageSaver singleton as well as used here.
            ImageSaver.instance.fileName = format.format(date) + ImageSaver.instance.randomString(8) + ".jpg"
            // 保存到指定文件位置
            photoFile = File(outDir.toString(), ImageSaver.instance.fileName)
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(photoFile)
                // compress reports a failed write (e.g. a full disk) by returning false.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) return ""
                out.flush()

                LogUtils.tag("luban").d("压缩前的绝对路径" + photoFile.absolutePath)
                LogUtils.tag("ViewUtils").d(photoFile.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                // The file was not written: no path.
                return ""
            } finally {
                // This runs on success and on every early return; a failed close is only logged,
                // so after a successful write the path is still returned.
                try {
                    out?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        } else return ""
        return this.photoFile.absolutePath
    }
}
