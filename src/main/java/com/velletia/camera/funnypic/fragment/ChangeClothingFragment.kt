/*
 * Shows a vertically paged list of clothing templates, each page holding a video player, above a
 * horizontal strip of saved photos that can be used to make a video. The router fills the template
 * list and start page. On first visibility the fragment loads the stored photos, builds the pager
 * and the strip, and observes photo changes. Page changes then drive which page's player runs.
 * Tapping the make button checks VIP status and the chosen photo, then goes either to the
 * video-making route or to the add-photo flow. The add-photo flow runs through dialogs, a runtime
 * permission request, and then the camera route or the gallery picker. The `dataBaseVm`,
 * `viewPager2` and `rxPermission` fields are assigned in `onFragmentFirstVisible`, so the code
 * that reads them assumes that method has already run.
 */
package com.velletia.camera.funnypic.fragment

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.google.gson.Gson
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.tbruyelle.rxpermissions3.RxPermissions
import com.wao.common.BaseFragment
import com.wao.common.Kue
import com.wao.common.router.KueRouter
import com.velletia.camera.R
import com.velletia.camera.core.data.DressInfo
import com.velletia.camera.funnypic.LogPrinter
import com.velletia.camera.funnypic.adapter.ChectPicAdapter
import com.velletia.camera.funnypic.adapter.ViewPagerAdapter
import com.velletia.camera.funnypic.clothing.PicResultCallback
import com.velletia.camera.funnypic.room.AddPicDao
import com.velletia.camera.funnypic.room.AddPicEntity
import com.velletia.camera.funnypic.room.AddPicViewModel
import com.velletia.camera.funnypic.viewmodel.ChangeClothingVM
import com.velletia.camera.funnypic.widget.BottomDialog
import com.velletia.camera.funnypic.widget.ChangeClothingDialog
import com.velletia.camera.funnypic.widget.DialogUtils
import com.velletia.camera.funnypic.widget.DialogView
import com.velletia.camera.funnypic.widget.RecyclerItemNormalHolder
import com.velletia.camera.utils.ImageEngineProvider
import com.velletia.camera.utils.TemplatePicCache
import configs.Constants
import configs.getSp
import datareport.DataReporter

@Route(path = "/funny_pic/change_clothing")
class ChangeClothingFragment : BaseFragment() {

    private var selectedPics: MutableList<AddPicEntity>? = null

    private var dataBase: AddPicDao? = null

    /**
     * The photo used for generation. It is set either by the photo observer (the list's second
     * element) or by a tap in the strip. While it is null, `checkVipAndMake` opens the add-photo
     * flow instead of making the video.
     */
    private var selectedEntity: AddPicEntity? = null

    private lateinit var rxPermission: RxPermissions

    /**
     * Assigned only in `initView`, from the activity's layout. Every playback helper reaches the
     * page holders by casting this pager's first child to the `RecyclerView` that ViewPager2 hosts
     * internally.
     */
    lateinit var viewPager2: ViewPager2

    private var viewPagerAdapter: ViewPagerAdapter? = null

    @JvmField
    @Autowired(name = "data")
    var dressInfos: ArrayList<DressInfo> = ArrayList()

    /**
     * Stays -1 when the route passes no position. It selects the first page shown and is also
     * forwarded to the make-video route.
     */
    @JvmField
    @Autowired(name = "position")
    var initialPosition: Int = -1

    @Autowired
    lateinit var photoImgPath: String

    /**
     * Filled from the DAO on first visibility and handed to the strip adapter. Tap selection flips
     * the `status` flags in this list by index.
     */
    val picEntities: ArrayList<AddPicEntity> = ArrayList()

    private lateinit var dataBaseVm: AddPicViewModel

    private lateinit var bottomAdapter: ChectPicAdapter

    /**
     * These arrays are spread into `rxPermission.request`. Every permission in a set must be
     * granted for the subscriber to receive true.
     */
    val cameraPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val picPermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Scoped to this fragment and created on first use. It is passed to the gallery result
     * callback so picked images reach this screen's model.
     */
    private val viewModelChangeClothing by lazy {
        ViewModelProviders.of(this@ChangeClothingFragment)[ChangeClothingVM::class.java]
    }
    /**
     * Index of the page treated as visible. It stays -1 until the first page change or the delayed
     * initial playback sets it, and the dialogs use it to look up the template name.
     */
    var currentPosition: Int = -1

    /**
     * Reports the shown template, then visits every position the adapter lists as playing. Only
     * the holder at `position` plays and all others pause. Positions whose holder is no longer
     * bound return null from the lookup and are skipped.
     */
    private fun updatePlayback(position: Int) {
        DataReporter.reportTemplate("s", arrayOf("", dressInfos[position].name))
        viewPagerAdapter?.playingPositions?.forEach { pos ->
            val holder = (viewPager2.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pos)
            if (holder != null) {
                holder as RecyclerItemNormalHolder
                if (pos == position) {

                    // This second report fires only when the target page's holder is actually
                    // bound at that moment.
                    DataReporter.reportTemplate("s_bs", arrayOf("", dressInfos[position].name))
                    //如果是自己就播放
                    holder.player?.player?.play()
                } else {
                    //如果不是就暂停
                    holder.player?.player?.pause()
                }
            }
        }
    }


    /**
     * Releases the player of every listed position that still has a bound holder. Positions
     * already recycled are skipped.
     */
    private fun releaseAllPlayers() {
        viewPagerAdapter?.playingPositions?.forEach { pos ->
            val holder = (viewPager2.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pos)
            if (holder != null) {
                (holder as RecyclerItemNormalHolder).player?.player?.release()
            }
        }
    }

    /**
     * 被隐藏 App 在前台
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The lookup returns null when the page isn't laid out yet or `currentPosition` is still
        // -1, in which case nothing happens.
        val holder = (viewPager2.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(currentPosition)
        if (holder != null) {
            holder as RecyclerItemNormalHolder
            if (hidden) {
                //Fragment 被隐藏了 App 在前台 Fragment 在后台
                holder.playerView?.player?.let { player ->
                    if (player.isPlaying) {
                        player.pause()
                    }
                }
            } else {
                //Fragment 显示了 App 在前台 Fragment 在前台
                if (router.currentFragment == this) {
                    // Playback resumes only when the router reports this fragment as its current
                    // one, so a screen pushed on top keeps this video paused.
                    holder.playerView?.player?.let { player ->
                        if (!player.isPlaying) {
                            player.play()
                        }
                    }
                }
            }
        }
    }

    /**
     * 同当前 Fragment 及 App 在后台
     */
    override fun onPause() {
        super.onPause()
        // Pauses the current page's player when the host pauses. The `isPlaying` check avoids
        // redundant pause calls.
        val holder = (viewPager2.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(currentPosition)
        if (holder != null) {
            (holder as RecyclerItemNormalHolder).playerView?.player?.let { player ->
                if (player.isPlaying) {
                    player.pause()
                }
            }
        }
    }

    /**
     * 当前 Fragment 及 App 在前台
     */
    override fun onResume() {
        super.onResume()
        // Same top-of-stack check as when unhidden, so resuming the app doesn't start video under
        // another screen.
        if (router.currentFragment == this) {
            val holder = (viewPager2.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(currentPosition)
            if (holder != null) {
                (holder as RecyclerItemNormalHolder).playerView?.player?.let { player ->
                    if (!player.isPlaying) {
                        player.play()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Players are released only after the view is gone, so no page keeps decoding once the
        // pager is destroyed.
        releaseAllPlayers()
    }

    /**
     * Closes whatever `DialogView` it was built with. Being a nested class, it holds no reference
     * to the fragment.
     */
    class DismissOnClickListener(private val dialog: DialogView) : View.OnClickListener {
        override fun onClick(view: View) {
            dialog.dismiss()
        }
    }

    private fun showMakeError() {
        val dialog = DialogUtils.createDialog(requireContext(), R.layout.item_makepic_error)
        val btn = dialog.findViewById<Button>(R.id.item_makepic_error_btn)
        btn.setOnClickListener(DismissOnClickListener(dialog))
        dialog.show()
    }

    private fun startMakePic(dressInfo: DressInfo) {
        // Uses the selected photo's path. Any throwable from the VIP check or navigation is
        // printed and swallowed, so a tap never crashes the screen.
        try {
            checkVipAndMake(selectedEntity?.image, dressInfo)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun setupContentView(contentView: View) {
        // The template is read from the pager's current item at tap time. `runCatching` also
        // absorbs an out-of-range index.
        contentView.findViewById<View>(R.id.item_begin_make).setOnClickListener {

            val name = dressInfos[viewPager2.currentItem].name
            DataReporter.reportTemplate("c_2", arrayOf("", name))

            kotlin.runCatching {
                val dressInfo = dressInfos[viewPager2.currentItem]
                startMakePic(dressInfo)
            }
        }

        val bottomRecyclerView: RecyclerView = contentView.findViewById(R.id.item_change_clothing_checkpic)
        bottomRecyclerView.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }

        val name = dressInfos[viewPager2.currentItem].name
        // The adapter receives the shared `picEntities` list plus the template name of the page
        // current at setup. That name is not refreshed on later page changes.
        bottomAdapter = ChectPicAdapter(picEntities, name)
        bottomRecyclerView.adapter = bottomAdapter

        // On each emission, the element at index 1 is marked selected when the list has more than
        // one item. For example, with 3 photos `it[1]` gets `status` true and becomes
        // `selectedEntity`; with 1 photo the previous selection is kept. The header listener is
        // re-set on every emission.
        dataBaseVm.pics.observe(this@ChangeClothingFragment, Observer {
            val entity: AddPicEntity? = if (it.size > 1) {
                it[1]
            } else {
                null
            }
            if (entity != null) {
                entity.status = true
                selectedEntity = entity
            }
            LogPrinter.printChunked("aaa", "--------------> 数据发生变化！" + it.toString())
            LogPrinter.printChunked("aaa", "-------------数据发生变化 当前线程 ${Thread.currentThread()}")

            bottomAdapter.replaceData(it)

            bottomAdapter.setListener(object : ChectPicAdapter.BeginMakePicListener {
                override fun onHeaderClick(item: AddPicEntity) {

                    dealAdd()
                }
            })
        })

        // The entity is read from the adapter's data, but the selection flags are written to
        // `picEntities`. With 4 items and a tap at position 2, the flags become false, false,
        // true, false before the full refresh.
        bottomAdapter.setOnItemClickListener { adapter, view, position ->

            val entity = adapter.data[position] as AddPicEntity
            LogPrinter.print("------------> 选择的照片为" + entity.image + " ")
            val size: Int = picEntities.size
            for (i in 0 until size) {
                picEntities[i].status = position == i
                LogPrinter.print("------------> 选择的照片为" + picEntities[position].status + " ")
            }
            bottomAdapter.notifyDataSetChanged()

            selectedEntity = entity
        }
    }

    /**
     * Non-VIP users go to the VIP page with source 6. VIP users adding a photo for the first time
     * see the tips dialog first; otherwise the source picker opens directly.
     */
    private fun dealAdd() {
        LogPrinter.print("--------------> dealAdd ！ 测试")
        if (Constants.isVip()) {
            if (TemplatePicCache.instance.isFirstAddPic()) {
                val name = dressInfos[viewPager2.currentItem].name
                DataReporter.reportChangeClothingDialog("s", arrayOf("", name))

                showChangeClothingDialog()
            } else {
                showBottomDialog()
            }
        } else {
            KueRouter.push("/qmdr_mine/vip", mapOf("source" to 6))
        }
    }


    /**
     * For a VIP with a selection and a non-null path, it proceeds to the wait-and-navigate step.
     * With a selection but a null path it does nothing. With no selection it starts the add-photo
     * flow.
     */
    private fun checkVipAndMake(imagePath: String?, dressInfo: DressInfo) {
        LogPrinter.print("-------------->  ！测试")
        if (Constants.isVip()) {
            if (selectedEntity != null) {
                if (imagePath != null) {
                    jumpToMakeVideo(imagePath, dressInfo)
                }
            } else {
                dealAdd()
            }
        } else {
            KueRouter.push("/qmdr_mine/vip", mapOf("source" to 6))
        }
    }

    /**
     * Confirming the tips reports the click and then opens the same source picker used by the
     * non-first path.
     */
    fun showChangeClothingDialog() {
        val dialog = ChangeClothingDialog(requireContext())
        dialog.initTipsInterface(object : ChangeClothingDialog.ChangeClothingDialogListener {
            override fun onTipsConfirmed() {
                val name = dressInfos[viewPager2.currentItem].name
                DataReporter.reportChangeClothingDialog("c", arrayOf("", name))

                showBottomDialog()
            }
        })
        dialog.show()
    }

    /**
     * Both choices first show an authorization tips dialog, and the permission request starts only
     * when its button is tapped. Both dialogs are dismissed right after the request is issued,
     * before its result arrives.
     */
    fun showBottomDialog() {
        val bottomDialog = BottomDialog(requireContext(), dressInfos[currentPosition].name)
        bottomDialog.setListener(object : BottomDialog.OnChooseListener {

            override fun onTakePic() {
                DataReporter.reportPicSource("c_c", arrayOf("", dressInfos[currentPosition].name))
                val dialog = DialogUtils.createDialog(requireActivity(), R.layout.dialog_authoriza_tips)
                val btn = dialog.findViewById<Button>(R.id.dialog_authoriza_know_btn)
                btn.setOnClickListener {
                    DataReporter.reportAuthorizeTips("c", arrayOf("", dressInfos[currentPosition].name))

                    rxPermission.request(*cameraPermissions).subscribe { cameraPer ->
                        if (cameraPer) {

                            LogPrinter.print("----------> cameraPer 已授权 !")

                            // Once camera and storage access are granted, capture continues on the
                            // make-pic route. A denial only shows a toast.
                            router.push("/funny_pic/change_clothing_make_pic")

                            val name = dressInfos[currentPosition].name
                            DataReporter.reportCamera("s", arrayOf("", name))
                        } else {
                            Toast.makeText(requireContext(), "请在系统设置界面打开拍照权限!", Toast.LENGTH_SHORT).show()
                            LogPrinter.print("----------> cameraPer 权限被拒绝 !")
                        }

                    }
                    bottomDialog.dismiss()
                    dialog.dismiss()
                }
                dialog.show()
                DataReporter.reportAuthorizeTips("s", arrayOf("", dressInfos[currentPosition].name))
            }

            override fun onChoosePic() {
                DataReporter.reportPicSource("c_p", arrayOf("", dressInfos[currentPosition].name))

                val dialog = DialogUtils.createDialog(requireActivity(), R.layout.dialog_authoriza_tips)
                val btn = dialog.findViewById<Button>(R.id.dialog_authoriza_know_btn)
                btn.setOnClickListener {
                    DataReporter.reportAuthorizeTips("c", arrayOf("", dressInfos[currentPosition].name))

                    rxPermission.request(*picPermissions).subscribe { picPer ->
                        if (picPer) {
                            LogPrinter.print("----------> picPer 权限已授权 !")

                            // Once storage read and write are granted, the gallery opens with this
                            // fragment's view model.
                            openGallery3(viewModelChangeClothing)
                        } else {
                            Toast.makeText(requireContext(), "请在系统设置界面打开相册权限!", Toast.LENGTH_SHORT).show()
                            LogPrinter.print("----------> picPer 权限被拒绝 !")
                        }
                    }
                    bottomDialog.dismiss()
                    dialog.dismiss()
                }
                dialog.show()
                DataReporter.reportAuthorizeTips("s", arrayOf("", dressInfos[currentPosition].name))
            }
        })
        bottomDialog.show()
        DataReporter.reportPicSource("s", arrayOf("", dressInfos[currentPosition].name))
    }

    private fun openGallery3(viewModel: ChangeClothingVM) {
        // Opens a single-image, compressed, WeChat-style picker. The result goes to
        // `PicResultCallback` together with the view model, the current template name and "2".
        PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
            .imageEngine(ImageEngineProvider.engine()).selectionMode(PictureConfig.SINGLE)
            .isSingleDirectReturn(false).isWeChatStyle(true)
            .isCompress(true).forResult(
                PicResultCallback(
                    requireContext(), viewModel, dressInfos[currentPosition].name, "2"
                )
            )
        DataReporter.reportAlbum("s", arrayOf("", dressInfos[currentPosition].name))

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only logs. The gallery result arrives through the callback given to the picker in
        // `openGallery3`.
        Log.i("aaa", "--------------> onActivityResult")
    }

    fun jumpToMakeVideo(imagePath: String, dressInfo: DressInfo) {
        // A wait dialog is shown first. Because the interval equals the total of 2000 ms, the
        // timer reaches `onFinish` once, after two seconds.
        val dialog = DialogUtils.createDialog(requireContext(), R.layout.dialog_takepic_ing)
        dialog.show()
        object : CountDownTimer(2000, 2000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // Nothing more once the screen has been left during the wait.
                if (!isAdded) return
                LogPrinter.print("---------------------> 计时结束 跳转  onFinish !-----> ")
                LogPrinter.print("---------------------> 计时结束 跳转 onFinish !")
                // Passes `initialPosition`, the page the screen was opened with, rather than
                // `currentPosition`.
                router.push(
                    "/funny_pic/make_video", mapOf(
                        "imagePath" to imagePath, "dressInfo" to dressInfo, "position" to initialPosition
                    )
                )
                dialog.cancel()
                // Stops the timer after navigating, so the finish step cannot run again.
                cancel()
            }
        }.start()
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()
        LogPrinter.print("---------------- > onBackStackChanged !")

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflates the layout that holds the make button and the photo strip. `setupContentView`
        // looks these up through `getView()`.
        return inflater.inflate(R.layout.fragment_change_clothing, container, false)
    }

    override fun onFragmentBackVisible() {
        super.onFragmentBackVisible()
        LogPrinter.print("---------------> onFragmentBackVisible !")
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        // Order matters here. The view model must exist before `initView`, because
        // `setupContentView` observes its photos. The stored photos are read with a direct DAO
        // call on the calling thread.
        dataBaseVm = ViewModelProvider(this)[AddPicViewModel::class.java]
        picEntities.addAll(dataBaseVm.database.getAddPicDao().getAll())
        initView()
        // While the flag is false the guide overlay is shown. Tapping it hides the overlay and
        // stores true, so it never appears again.
        val isOverStroke = getSp(Kue.kue).getBoolean("IS_OVERSTROKE", false)
        if (!isOverStroke) {
            val guide = requireView().findViewById<RelativeLayout>(R.id.guide)
            guide.visibility = View.VISIBLE
            guide.setOnClickListener {
                val guide1 = requireView().findViewById<RelativeLayout>(R.id.guide)
                guide1.visibility = View.GONE
                val edit = getSp(Kue.kue).edit()
                edit.putBoolean("IS_OVERSTROKE", true)
                edit.apply()
            }
        }
        // Must run before any permission button can be tapped, since `rxPermission` is `lateinit`.
        initRxPermission()
    }

    override fun onHidden() {
        super.onHidden()
        // Records that the screen has been hidden at least once by writing false under
        // `IS_FIRST_OPEN`.
        val edit = getSp(Kue.kue).edit()
        edit.putBoolean("IS_FIRST_OPEN", false)
        edit.apply()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        LogPrinter.print("----------------> onViewStateRestored")
    }

    override fun onVisible() {
        super.onVisible()
        LogPrinter.print("-------------> onVisible !")
    }

    fun initRxPermission() {
        // Bound to the host activity, so permission requests go through the activity rather than
        // this fragment.
        rxPermission = RxPermissions(requireActivity())
    }


    private fun initView() {
        viewPager2 = requireActivity().findViewById(R.id.view_pager2)
        viewPagerAdapter = ViewPagerAdapter(requireContext(), dressInfos)
        //设置方向
        viewPager2.orientation = ViewPager2.ORIENTATION_VERTICAL
        // Keeps one page bound on each side of the current one, so the adjacent holders exist for
        // playback lookups.
        viewPager2.offscreenPageLimit = 1


        viewPager2.adapter = viewPagerAdapter

        // For a non-zero start page, playback begins after 100 ms so the pager can bind that
        // page's holder first. For example, with `initialPosition` 3 the delayed task sets
        // `currentPosition` to 3 and plays page 3.
        if (initialPosition != 0) {
            viewPager2.postDelayed({
                currentPosition = initialPosition
                updatePlayback(initialPosition)
            }, 100)
        }

        // Jumps without animation, so no intermediate pages are scrolled through.
        viewPager2.setCurrentItem(initialPosition, false)

        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The guard skips reporting and playback changes when the selected page already
                // matches `currentPosition`, including right after the delayed start.
                if (currentPosition != position) {
                    currentPosition = position
                    updatePlayback(position)
                }
            }
        })
        // `getView()` is non-null here because this runs after `onCreateView` returned the
        // inflated layout.
        getView()?.let { setupContentView(it) }
    }

    /**
     * Keeps one shared `Gson` instance, returned by `provideGson`.
     */
    companion object {
        fun provideGson(): Gson {
            return this.gson
        }

        private val gson: Gson = Gson()
    }


}
