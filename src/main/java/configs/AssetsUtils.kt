package configs

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object AssetsUtils {
    fun readFileLineByLine(context: Context, filePath: String): List<String> {
        val inputStream = context.assets.open(filePath)
        val br = BufferedReader(InputStreamReader(inputStream))
        try {
            return br.readLines()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            br.close()
        }
        return ArrayList()
    }
}
