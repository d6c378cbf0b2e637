/*
 * Shows a vertical pager of dress videos from the injected dressInfos, plays only the page the
 * user lands on, and lets the user combine one stored photo with the shown dress. When a page view
 * is inflated, setupBottomRecycler binds that page's horizontal photo list to the AddPicViewModel
 * LiveData. Tapping a photo marks it selected and saves its path in TemplatePicCache. Pressing
 * make reads that path back and, for a VIP user with a selection, routes to the video page after a
 * two-second progress dialog. Adding a photo goes through a bottom dialog, a permission tip and
 * then the camera route or the gallery picker. onFragmentFirstVisible must run before any other
 * step, because it creates mDataBaseVm, viewPager2 and rxPermission.
 */
package com.jl.module_camera.funnypic.fragment

import android.Manifest.permission
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.airbnb.lottie.LottieAnimationView
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.jl.module_camera.R
import com.velletia.camera.core.data.DressInfo
import com.velletia.camera.funnypic.LogPrinter
import com.jl.module_camera.funnypic.adapter.ChectPicAdapter
import com.jl.module_camera.funnypic.adapter.ViewPagerAdapter
import com.velletia.camera.funnypic.clothing.PicResultCallback
import com.velletia.camera.funnypic.room.AddPicDao
import com.velletia.camera.funnypic.room.AddPicEntity
import com.velletia.camera.funnypic.room.AddPicViewModel
import com.velletia.camera.funnypic.viewmodel.ChangeClothingVM
import com.velletia.camera.funnypic.widget.BottomDialog
import com.velletia.camera.funnypic.widget.ChangeClothingDialog
import com.velletia.camera.funnypic.widget.DialogUtils
import com.velletia.camera.funnypic.widget.RecyclerItemNormalHolder
import com.velletia.camera.utils.TemplatePicCache
import com.velletia.camera.utils.ImageEngineProvider
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.tbruyelle.rxpermissions3.RxPermissions
import com.zm.common.BaseFragment
import com.zm.common.Kue
import com.zm.common.router.KueRouter

import configs.Constants
import configs.getSp

import io.reactivex.rxjava3.functions.Consumer

import kotlin.jvm.JvmField

/**
 * Lifecycle callbacks find the player through the view holder at currentPosition, so they only
 * reach a page whose holder is currently laid out.
 */
class ChangeClothingFragment : BaseFragment() {
    /**
     * Assigned in initView from the activity's view tree, not this fragment's view. Every player
     * lookup casts its first child to RecyclerView, because ViewPager2 holds its pages in an
     * internal RecyclerView.
     */
    lateinit var viewPager2: ViewPager2
    /**
     * The same list object is handed to ChectPicAdapter. Each LiveData emission clears and refills
     * it, and the selection flags are written into its entries in place.
     */
    val picEntities = ArrayList<AddPicEntity>()
    private var addPicEntitys: List<AddPicEntity>? = null
    private lateinit var mDataBaseVm: AddPicViewModel
    private var picDatabase: AddPicDao? = null
    private var viewPagerAdapter: ViewPagerAdapter? = null
    private lateinit var mBottomAdapter: ChectPicAdapter
    private lateinit var rxPermission: RxPermissions
    /**
     * Set to the last tapped photo. dealMakePic only checks that it is not null, because the path
     * it uses comes from TemplatePicCache.
     */
    private var mItem:AddPicEntity?=null

    @Autowired
    lateinit var photoImgPath: String

    /**
     * Filled by router injection. Each entry becomes one pager page through ViewPagerAdapter.
     */
    @Autowired
    @JvmField
    var dressInfos: ArrayList<DressInfo> = ArrayList()

    /**
     * The page to open first. It is also sent unchanged as "position" to the make_video route.
     */
    @Autowired
    @JvmField
    var position: Int = -1
    /**
     * Used by the camera branch of the bottom dialog. RxPermissions emits a single true only when
     * every listed permission is granted.
     */
    val cameraPermissions = arrayOf(permission.CAMERA, permission.WRITE_EXTERNAL_STORAGE)
    val picPermissions = arrayOf(permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE)

    /**
     * Scoped to this fragment. The same instance goes to PicResultCallback and, as a route
     * parameter, to the make_pic page, so both work on one shared object.
     */
    private val viewModelChangeClothing: ChangeClothingVM by lazy {
        ViewModelProviders.of(this).get(ChangeClothingVM::class.java)
    }
    /**
     * The page whose player the lifecycle callbacks control. It stays -1 until a page is selected
     * or the delayed start in initView sets it.
     */
    var currentPosition: Int = -1


    /**
     * Only visits positions recorded in the adapter's playedPositions. A position with no laid-out
     * holder yields null and is skipped by the safe calls. Example: with playedPositions [0, 1, 2]
     * and position 1, holder 1 plays while holders 0 and 2 pause.
     */
    private fun playVideoAt(position: Int) {
        viewPagerAdapter?.apply {
            playedPositions?.forEach { p ->
                val holder =
                    viewPager2.getChildAt(0)
                        .let { it as RecyclerView }
                        .findViewHolderForAdapterPosition(
                            p
                        ) as RecyclerItemNormalHolder?

                if (p == position) {
                    holder?.player?.player?.play()
                } else {
                    holder?.player?.player?.pause()
                }
            }
        }
    }

    /**
     * Releases only the player at currentPosition. Players of other pages are not touched here.
     */
    private fun releasePlayer() {
        viewPager2.getChildAt(0)
            .let { it as RecyclerView }
            .findViewHolderForAdapterPosition(currentPosition)
            ?.let { it as RecyclerItemNormalHolder }
            ?.playerView?.player?.release()
    }


    //对左下角儿 显示 进行处理 ！。
    private fun setupBottomRecycler(itemView: View) {
        // The list lives inside each inflated page, so each page has its own bottom list.
        // mBottomAdapter is one field, though, and it is rebuilt on every call.
        var recyclerView: RecyclerView = itemView.findViewById(
            R.id.item_change_clothing_checkpic
        )
        val linearLayoutManager = LinearLayoutManager(
            context
        )
        linearLayoutManager.apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }

        recyclerView.layoutManager = linearLayoutManager
        mBottomAdapter = ChectPicAdapter(
            picEntities
        )

        // The fragment is the lifecycle owner. Each emission replaces the list contents,
        // re-registers both listeners and reattaches the adapter. Because this method runs once
        // per inflated page, each page adds its own observer.
        mDataBaseVm.pics.observe(this, object :Observer<List<AddPicEntity>>{
            override fun onChanged(t: List<AddPicEntity>) {
                LogPrinter.printChunked("aaa","--------------> 数据发生变化！$t")
                LogPrinter.printChunked("aaa","-------------数据发生变化 当前线程 ${Thread.currentThread()}")
                picEntities.clear()
                picEntities.addAll(t)
                LogPrinter.printChunked("aaa","-----------> addPicEntitys 数据发生变化 $picEntities")
                mBottomAdapter.replaceData(picEntities)

                // The begin-make item of the list leads to dealAdd, which checks VIP status before
                // showing the add-photo dialog.
                mBottomAdapter.setBeginMakePicListener(object :ChectPicAdapter.ItemClickListener{
                    override fun onItemSelected(item: AddPicEntity) {
                        dealAdd()
                    }
                })


                mBottomAdapter.setOnItemClickListener(object : OnItemClickListener {
                    override fun onItemClick(adapter: BaseQuickAdapter<*, *>,view: View, position: Int ){
                        // The entry is read from the adapter's data at the tapped index, which is
                        // the same object held in picEntities.
                        mItem = adapter.data[position] as AddPicEntity
                        LogPrinter.print("------------> 选择的照片为${mItem!!.image} ")
                        //用户选中相应的内容，遍历相应 并 进行改变，
                        val layout = view.findViewById<FrameLayout>(R.id.item_change_clothing_checkpic_fl)
                                // Only one photo can be selected: each entry's status becomes true
                                // only when its index equals the tapped one. Example: tapping
                                // index 2 of four photos gives false, false, true, false.
                                picEntities.forEachIndexed{index,item ->
                                    item.status = index == position
                                    LogPrinter.print("------------> 选择的照片为${picEntities[position].status} ")
                        }
                        (adapter as ChectPicAdapter).apply {
                            // Re-submitting the same list makes the adapter redraw with the new
                            // selection flags.
                            replaceData(picEntities)
                        }
                        //将用户选择的路径的存储起来；
                       TemplatePicCache.saveCheckPic(mItem!!.image)
                    }
                })

                // The adapter is attached inside the observer, so the list shows nothing until the
                // first emission arrives.
                recyclerView.apply {
                    adapter = mBottomAdapter
                }
            }

        })
    }


    private fun showMakePicError() {
        // The dialog's only button just dismisses it.
        val errorDialog = DialogUtils.createDialog(requireContext(), R.layout.item_makepic_error)
        errorDialog.findViewById<Button>(R.id.item_makepic_error_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                errorDialog.dismiss()
            }
        })
        errorDialog.show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_clothing, container, false)
    }

    private fun initView() {
        // Looked up in the activity's hierarchy, so the activity layout must contain view_pager2.
        viewPager2 = requireActivity().findViewById<ViewPager2>(R.id.view_pager2)

        viewPagerAdapter = ViewPagerAdapter(requireContext(), dressInfos)
        viewPager2.apply {
            viewPager2.orientation = ViewPager2.ORIENTATION_VERTICAL
            offscreenPageLimit = 1//preload the viewpager side
            adapter = viewPagerAdapter
            // When the start page is not 0, playback starts 100 ms later, giving the pager time to
            // lay out that page before playVideoAt looks for its holder. For page 0 this step is
            // skipped.
            if (position != 0) {
                postDelayed({
                    currentPosition = position
                    playVideoAt(position)
                }, 100)
            }
            setCurrentItem(position, false)


            viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // The parameter position shadows the injected field here, so it always means the
                // newly selected page. The check against currentPosition keeps a repeated
                // selection of the same page from restarting playback.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    //当前位置与记录的位置 不一致 才会执行
                    if (currentPosition != position) {
                        //记录上个视频滚动到的 位置 ！
                        currentPosition = position
                        playVideoAt(position)
                    }
                }
            })

        }

        // The adapter was created a few lines above, so it is set at this point.
        viewPagerAdapter!!.setChangeCltListener(object : ViewPagerAdapter.ChangeCltListener {
            // Called each time a page view is inflated, which wires that page's bottom photo list.
            override fun onViewInflated(itemView: View) {
                setupBottomRecycler(itemView)
            }

            override fun onItemBeginMake(view: View, dressInfo: DressInfo) {
                LogPrinter.printChunked("aaa" , "---------> makePic " + dressInfo)
                // Any exception from reading the cached path or from the make flow is printed and
                // swallowed, so the user sees no message.
                try {
                    val imagePath = TemplatePicCache.getCheckPic()
                    //点击合成 按钮 调用应该是判断 是否 选中了照片？
                    dealMakePic(view,imagePath,dressInfo)
                }catch (e:Throwable){
                    e.printStackTrace()
                }

            }

        })



    }


    /**
     * Single image selection with compression. The result goes to PicResultCallback together
     * with the view model.
     */
    private fun openGallery2( vm:ChangeClothingVM) {
        // The picked image is handled by PicResultCallback, not by onActivityResult in this
        // fragment.
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(ImageEngineProvider.engine()).selectionMode(PictureConfig.SINGLE)//  多选 or 单选
            .isSingleDirectReturn(false)//单选  是否直接返回
            .isWeChatStyle(true)// 开启 选择照片的微信风格，
            .isCompress(true)// 是否压缩图片；
            .forResult(PicResultCallback(requireContext(),
                vm, "", "2"))
    }


    /**
     * A VIP user gets the photo source dialog. Anyone else is routed to the VIP page with source
     * 6.
     */
    private fun dealAdd(){
        LogPrinter.print("--------------> dealAdd ！ 测试")
           if (Constants.isVip()){
               showBottomDialog()
           }else{
               KueRouter.push("/qmdr_mine/vip",  mapOf("source" to 6))
           }
    }

    /**
     * VIP status is checked before the chosen photo. The path used is the one TemplatePicCache stored
     * when the photo was tapped, not read from mItem.
     */
    private fun dealMakePic(view:View,imagePath: String,dressInfo:DressInfo){

        val beginMake = view.findViewById<LottieAnimationView>(R.id.begin_make_video_lotAniView)
        LogPrinter.print("-------------->  ！测试")
        // VIP status is checked first, so a non-VIP user goes to the VIP page even with a photo
        // selected. A VIP user with no tapped photo is sent to dealAdd to add one.
        if (Constants.isVip()) {
            if (mItem!=null){
                makeVideo(imagePath, dressInfo)
            }else{
                dealAdd()
            }
        } else {
            KueRouter.push("/qmdr_mine/vip",  mapOf("source" to 6))
        }

    }


    /**
     * Confirming the tips dialog leads straight to the same photo source dialog that dealAdd
     * opens.
     */
    fun showClothingDialog() {
        val changeClothingDialog = ChangeClothingDialog(requireContext())
        changeClothingDialog.apply {
            initTipsInterface(object : ChangeClothingDialog.ChangeClothingDialogListener {
                override fun onTipsConfirmed() {
                    //选择照片
                    showBottomDialog()
                }
            })
            show()
        }
    }

    /**
     * Needs rxPermission, which onFragmentFirstVisible sets. Called earlier, the lateinit field
     * throws.
     */
    fun showBottomDialog(){
        val bottomDialog = BottomDialog(
            requireContext(), ""
        )
        bottomDialog.apply {
            setListener(object : BottomDialog.OnChooseListener {
                override fun onTakePic() {
                    val tipsDialog1 = DialogUtils.createDialog(requireActivity(), R.layout.dialog_authoriza_tips)
                    tipsDialog1.findViewById<Button>(R.id.dialog_authoriza_know_btn).setOnClickListener(object :View.OnClickListener{
                        override fun onClick(v: View?) {
                            // The request runs asynchronously. The two dismiss calls below run
                            // right after subscribing, before the user answers the system prompt.
                            rxPermission.request(*cameraPermissions).subscribe(object :Consumer<Boolean>{
                                override fun accept(b: Boolean) {
                                    if (b){
                                        //相机权限已授权
                                        LogPrinter.print("----------> cameraPer 已授权 !")
                                        // The ViewModel object itself is passed as a route
                                        // parameter, so the camera page works on this fragment's
                                        // instance.
                                        getRouter().push("/funny_pic/change_clothing_make_pic", mapOf("viewModelChangeClothing" to  viewModelChangeClothing))
                                    } else {
                                        Toast.makeText(requireContext() , "请在系统设置界面打开拍照权限!" , Toast.LENGTH_SHORT).show()
                                        LogPrinter.print("----------> cameraPer 权限被拒绝 !")
                                    }
                                }
                            })
                            dismiss()
                            tipsDialog1.dismiss()
                        }
                    })
                    tipsDialog1.show()
                }

                override fun onChoosePic() {
                    val tipsDialog = DialogUtils.createDialog(requireActivity(), R.layout.dialog_authoriza_tips)
                    tipsDialog.findViewById<Button>(R.id.dialog_authoriza_know_btn).setOnClickListener(object :View.OnClickListener{
                        override fun onClick(v: View?) {
                            rxPermission.request(*picPermissions).subscribe(object :Consumer<Boolean>{
                                override fun accept(b: Boolean) {
                                    if (b){
                                        LogPrinter.print("----------> picPer 权限已授权 !")
                                        // The gallery result reaches viewModelChangeClothing
                                        // through PicResultCallback.
                                        openGallery2(viewModelChangeClothing)
                                    }else {
                                        Toast.makeText(requireContext(),
                                            "请在系统设置界面打开相册权限!",
                                            Toast.LENGTH_SHORT).show()
                                        LogPrinter.print("----------> picPer 权限被拒绝 !")
                                    }
                                }
                            })
                            dismiss()
                            tipsDialog.dismiss()
                        }
                    })
                    tipsDialog.show()



                }
            })

            show()
        }
    }

    /**
     * The progress dialog stays up for the full two seconds before navigation. onTick does
     * nothing, and all the work happens in onFinish.
     */
    fun makeVideo(imagePath: String, dressInfo: DressInfo) {
        val takePicDialog =
            DialogUtils.createDialog(requireContext(), R.layout.dialog_takepic_ing)
        takePicDialog.show()

        val timer = object : CountDownTimer(2000, 2000) {
            override fun onTick(p0: Long) {
            }

            override fun onFinish() {
                LogPrinter.print( "---------------------> 计时结束 跳转  onFinish !-----> ")
                LogPrinter.print( "---------------------> 计时结束 跳转 onFinish !")
                // "position" is the injected starting page, not currentPosition, so the value sent
                // does not follow later swipes.
                getRouter().push(
                    "/funny_pic/make_video",
                    mapOf("imagePath" to imagePath,
                        "dressInfo" to dressInfo ,
                        "position" to position
                    )
                )
                // Closes the progress dialog and stops the timer once navigation has been
                // requested.
                takePicDialog.cancel()
                this.cancel()
            }
        }
        timer.start()
    }

    /**
     * Only logs. Gallery results arrive through PicResultCallback instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.i("aaa", "--------------> onActivityResult")



    }




    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        LogPrinter.print( "----------------> onViewStateRestored")
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super, while viewPager2 still holds the current page's holder if it is laid
        // out.
        releasePlayer()
    }




    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // apply runs on a nullable holder, which is why each branch uses this?. When no holder
        // exists at currentPosition, neither branch does anything.
        viewPager2.getChildAt(0)
            .let { it as RecyclerView }
            .findViewHolderForAdapterPosition(currentPosition)
            ?.let { it as RecyclerItemNormalHolder }.apply {
                // Hiding pauses a playing video. Showing again resumes only when the router
                // reports this fragment as the current one, so a page covered by another routed
                // fragment stays paused.
                if (hidden){
                    this?.playerView?.player?.let {
                        if (it.isPlaying) it.pause()
                    }
                }else{
                    val currentFragment = getRouter().getCurrentFragment()
                    // this@ChangeClothingFragment is needed because, inside apply, this refers to
                    // the view holder.
                    if (currentFragment == this@ChangeClothingFragment){
                        this?.playerView?.player?.let {
                            if (!it.isPlaying) it.play()
                        }
                    }
                }
            }
    }




    fun initRxPermission(){
        // Bound to the activity, so permission prompts are tied to the host activity rather than
        // this fragment.
        rxPermission = RxPermissions (requireActivity())
    }

    /**
     * The view model must exist before initView, because setupBottomRecycler observes it. getAll
     * runs on the calling thread, so the list is filled before the adapter is built.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        mDataBaseVm = ViewModelProvider(this).get(AddPicViewModel::class.java)
        // These rows fill the list before the pager is built. The first LiveData emission replaces
        // them.
        picEntities.addAll(mDataBaseVm.database.getAddPicDao().getAll())
        initView()
        val SF = getSp(Kue.kue)
        // The guide overlay shows until it is tapped once. The tap stores IS_OVERSTROKE as true,
        // so the overlay never shows again.
        if (!SF.getBoolean("IS_OVERSTROKE", false)) {
            requireView().findViewById<RelativeLayout>(R.id.guide).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.guide).setOnClickListener {
                requireView().findViewById<RelativeLayout>(R.id.guide).visibility = View.GONE
                val EDITOR = SF.edit()
                EDITOR.putBoolean("IS_OVERSTROKE", true)
                EDITOR.apply()
            }
        }
        // Runs last, so rxPermission is ready before any dialog can request permissions.
        initRxPermission()
    }


    override fun onPause() {
        super.onPause()
        // Pauses only the current page's player, and only when it is playing, so a paused player
        // is left unchanged.
        viewPager2.getChildAt(0)
            .let { it as RecyclerView }
            .findViewHolderForAdapterPosition(currentPosition)
            ?.let { it as RecyclerItemNormalHolder }
            ?.playerView?.player
            ?.let {
            if (it.isPlaying) it.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        val currentFragment = getRouter().getCurrentFragment()
        // Playback resumes only when this fragment is the router's current fragment, so resuming
        // under another routed page keeps the video paused.
        if (currentFragment == this){
            viewPager2.getChildAt(0)
                .let { it as RecyclerView }
                .findViewHolderForAdapterPosition(currentPosition)
                ?.let { it as RecyclerItemNormalHolder }
                ?.playerView?.player
                ?.let {
                if (!it.isPlaying) it.play()
            }
        }
    }

    override fun onFragmentBackVisible() {
        super.onFragmentBackVisible()
        LogPrinter.print( "---------------> onFragmentBackVisible !")
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()
        LogPrinter.print( "---------------- > onBackStackChanged !")
    }

    override fun onHidden() {
        super.onHidden()
        val spfs = getSp(Kue.kue)
        val editor = spfs.edit()
        // Sets IS_FIRST_OPEN to false in the shared preferences each time this fragment is hidden.
        editor.putBoolean("IS_FIRST_OPEN", false)
        editor.apply()
    }



    override fun onVisible() {
        super.onVisible()
        LogPrinter.print( "-------------> onVisible !")
    }

    companion object {
        val gson = Gson()
    }

}
