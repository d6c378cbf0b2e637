package configs

import android.content.Context
import android.util.Log
import app.MyApplication
import com.android.sdk.ent.SdkState
import com.wao.common.BaseApplication
import com.wao.common.Kue
import datareport.DataReporter
import oaid.magic.MagicOAID
import utils.NetworkUtils

class FKUtils {
    companion object {
        fun getFKCheckValue(context: Context, sourceFrom: Int):Boolean {
            Log.e("--------->","-------->getFKCheckValue")
            val code = SdkState.resultCode()
            //黑名单
            val isBlack = MyApplication.instance?.isLocalBB ?: true
            //白名单
            val isWhite = MyApplication.instance?.isAbsoluteWhite ?: true
            val hasBlackShowID = MyApplication.instance?.hasBlackShowID ?: true
            val isFirstOpen = !Kue.kue.sp.getBoolean("is_user_protocol_click",false)
            //如果老用户就直接显示界面
            val isShow = if (isFirstOpen) {
                //OAID检测
                val oaid = MagicOAID.get(MyApplication.instance)
                isExistList(context, oaid)
            } else true
            if (code ==0){
                DataReporter.reportFKResult("0", sourceFrom.toString(), code.toString(),if (isBlack)"1" else "0",if (isWhite)"1" else "0",if (hasBlackShowID) "1" else "0")
                return true
            }
            if (isBlack || isWhite || hasBlackShowID){
                DataReporter.reportFKResult("0", sourceFrom.toString(), code.toString(),if (isBlack)"1" else "0",if (isWhite)"1" else "0",if (hasBlackShowID) "1" else "0")
                return true
            }
            DataReporter.reportFKResult("1", sourceFrom.toString(), code.toString(),if (isBlack)"1" else "0",if (isWhite)"1" else "0",if (hasBlackShowID) "1" else "0")
            return isShow
        }

        fun getFKTry(sourceFrom: Int):Boolean {
            val code = SdkState.resultCode()
            //黑名单
            val isBlack = MyApplication.instance?.isLocalBB ?: true
            //白名单
            val isWhite = MyApplication.instance?.isAbsoluteWhite ?: true
            val hasBlackShowID = MyApplication.instance?.hasBlackShowID ?: true
            if (Constants.CHANNEL.equals("ww00002") || Constants.CHANNEL.equals("ww00004")){
                if (code ==0 || code == -1){
                    DataReporter.reportFKResult("0",sourceFrom.toString(), code.toString(),if (isBlack)"1" else "0",if (isWhite)"1" else "0",if (hasBlackShowID) "1" else "0")
                    return true
                }
                //判断有没有网
                val hasNetWork = NetworkUtils.isNetworkAvailable(BaseApplication.app)
                val isWillAuditing = SdkState.isAuditing() || SdkState.isAuditPending() || SdkState.isAuditRetrying()  || SdkState.isAuditNotStarted()
                val isAudit = if (hasNetWork || !isWillAuditing) 0 else 1
                if (isBlack || isWhite || hasBlackShowID || isAudit ==1){
                    DataReporter.reportFKResult("0", sourceFrom.toString(), code.toString(),if (isBlack)"1" else "0",if (isWhite)"1" else "0",if (hasBlackShowID) "1" else "0")
                    return true
                }
                DataReporter.reportFKResult("1", sourceFrom.toString(), code.toString(),if (isBlack)"1" else "0",if (isWhite)"1" else "0",if (hasBlackShowID) "1" else "0")
                return false
            }
            return false
        }



        fun getFKValue(sourceFrom: Int): Boolean {
            val code = SdkState.resultCode()
            //黑名单
            val isBlack = MyApplication.instance?.isLocalBB ?: true
            //白名单
            val isWhite = MyApplication.instance?.isAbsoluteWhite ?: true
            val hasBlackShowID = MyApplication.instance?.hasBlackShowID ?: true
            if (Constants.CHANNEL.equals("ww00003")) {
                if (code ==0 || code == -1){
                    DataReporter.reportFKResult("0",sourceFrom.toString(), code.toString(),if (isBlack)"1" else "0",if (isWhite)"1" else "0",if (hasBlackShowID) "1" else "0")
                    return true
                }
                //判断有没有网
                val hasNetWork = NetworkUtils.isNetworkAvailable(BaseApplication.app)
                val isWillAuditing = SdkState.isAuditing() || SdkState.isAuditPending() || SdkState.isAuditRetrying()  || SdkState.isAuditNotStarted()
                val isAudit = if (hasNetWork || !isWillAuditing) 0 else 1
                if (isBlack || isWhite || hasBlackShowID || isAudit ==1){
                    DataReporter.reportFKResult("0", sourceFrom.toString(), code.toString(),if (isBlack)"1" else "0",if (isWhite)"1" else "0",if (hasBlackShowID) "1" else "0")
                    return true
                }
                DataReporter.reportFKResult("1", sourceFrom.toString(), code.toString(),if (isBlack)"1" else "0",if (isWhite)"1" else "0",if (hasBlackShowID) "1" else "0")
                return false
            }
            return false
        }
        /**
         * 检查 oaid_list.txt 中是否存在指定的 OAID。
         */
        fun isExistList(context: Context, oaid: String): Boolean {
            val lines:List<String> = AssetsUtils.readFileLineByLine(context, "oaid_list.txt")
            return lines.contains(oaid)
        }

        fun isShowDetainment(refreshType:Int):Int {
            //黑名单
            val isBlack = MyApplication.instance?.isLocalBB ?: true
            //白名单
            val isWhite = MyApplication.instance?.isAbsoluteWhite ?: true
            val hasBlackShowID = MyApplication.instance?.hasBlackShowID ?: true
            val code = SdkState.resultCode()
            if (code == 0){
                return 0
            }
            if (isBlack || isWhite || hasBlackShowID  ){
                return 0
            }
            if (refreshType == 1){
                return 1
            }
            return 2
        }

        //全局判断更多装扮Tab是否显示
        fun isShowDressTab():Boolean{
            val isTest = Constants.QID== "ww56789"
            if (isTest) return true
            val code = SdkState.resultCode()
            //黑名单
            val isBlack = MyApplication.instance?.isLocalBB ?: true
            //白名单
            val isWhite = MyApplication.instance?.isAbsoluteWhite ?: true
            Log.e("------------->","----------->CHANNEL = ${Constants.QID}")
            if (code != 0){
                val qid:String = Constants.QID.substring(Constants.QID.length-5)
                if (qid.toInt() > 100 && !isBlack && !isWhite){
                    return true
                }
            }
            return false
        }



    }
}
