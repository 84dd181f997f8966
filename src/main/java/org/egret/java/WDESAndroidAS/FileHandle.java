/*
 * Stores one text string in a file named saveys.txt inside a src folder under the app's private
 * files directory, and reads it back. The constructor fixes that folder and file name, and every
 * method below uses them. writeTxtToFileData replaces the file's contents with the string's UTF-8
 * bytes. readfileData reads the whole file, lets codeType choose a charset from any leading
 * byte-order mark, and decodes the bytes with that charset. dataExistFile walks the top-level file
 * list and a given folder to check whether the file is present.
 */
package org.egret.java.WDESAndroidAS;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.http.util.EncodingUtils;
import org.egret.android.util.FileUtil;

public class FileHandle {
    /**
     * Static, so constructing a new FileHandle replaces the context seen by every instance.
     */
    private static Context mContext;
    private String dataFilePath = null;
    private String file_Name = null;

    /**
     * Only sets the path and name; the src directory is created on the first write, not here.
     */
    public FileHandle(Context context) {
        mContext = context;
        //文件存储在/data/data/包名/files/src路径下
        dataFilePath = mContext.getFilesDir().getAbsolutePath() + "/src";
        //文件名
        file_Name = "saveys.txt";
    }

    /**
     * 判断该文本文件是否存在
     *
     * @param saveUrl ：文件路径
     */
    private boolean dataExistFile(String saveUrl) {
        //存放路径下的所有文件
        String[] strFileList = mContext.fileList();
        Log.i("sysout", "data/.../files\ufffd\u00b5\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd" + strFileList.length);
        // Stays false unless some top-level entry's name contains "yqq" and a file named file_Name
        // sits directly in saveUrl. The break leaves only the inner loop, so the outer scan goes
        // on but never clears the flag.
        boolean isHasFile = false;
        if (strFileList.length > 0) {
            for (int i = 0; i < strFileList.length; i++) {
                Log.i("sysout", "data/.../files\ufffd\u00b5\ufffd\ufffd\u013c\ufffd =" + strFileList[i]);
                //如果存在名称包含yqq的文件
                if (strFileList[i].contains("yqq")) {
                    //获取saveUrl目录下的文件列表
                    File[] fDataFiles = new File(saveUrl).listFiles();
                    Log.i("sysout", "data/.../files/yqq/\ufffd\u00b5\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd" + fDataFiles.length);
                    if (fDataFiles.length > 0) {
                        //遍历目录下的文件
                        for (int j = 0; j < fDataFiles.length; j++) {
                            Log.i("sysout", "data/.../files/data/\ufffd\u00b5\ufffd\ufffd\u013c\ufffd =" + fDataFiles[j]);
                            //得到文本文件的绝对路径 + 名字
                            String strFileName = fDataFiles[j].getAbsolutePath();
                            //只获取文件的名字
                            String strName = strFileName.substring(
                                    strFileName.lastIndexOf("/") + 1);
                            //如果文件名与file_Name相同
                            if (strName.equals(file_Name)) {
                                isHasFile = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return isHasFile;
    }

    /**
     * 将文本写入到该文本文件（先删除原有文件）
     *
     * @param strText ： 要写入的字符串
     */
    public void writeTxtToFileData(String strText) {

        // 如果文件存在则先删除
        File file =null;
        file = new File(dataFilePath, file_Name);

        // Deleting first means each write replaces the stored string instead of appending to it.
        if( file.exists()) {
            file.delete();
        }


        Log.i("sysout", "\u0434\ufffd\ufffd\ufffd\u013c\ufffd - writeTxtToFile -- 00 -- 00 -- 11");

        String strContent = "";  // 写入到文本后的字符串
        strContent += strText;
        try {
            // 在路径下创建文件
             file = new File(dataFilePath,  file_Name);
            if( file.exists()) {
                file.delete();
            }
            // After the deletion above this branch runs on every call; mkdirs creates the src
            // folder the first time.
            if (!file.exists()) {
                Log.d("sysout", "Create the file:" + dataFilePath);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // 第2个参数意义是说以”rwd“方式打开，随机访问文件流，可读可写
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            try {
                // The file was just created empty, so its length is 0 and the bytes go at the
                // start. The "rwd" mode writes content through to storage on each write.
                raf.seek(file.length()); // 文件长度
                raf.write(strContent.getBytes("UTF-8"));
            } finally {
                raf.close();
            }
        } catch (Exception e) {
            // Any failure is only logged, so the caller gets no signal, and the file may be left
            // missing or empty.
            Log.e("sysout", "Error on write File:" + e);
        }
    }

    /** 读TXT文本文件 */
    public String readfileData() {
        Log.i("sysout", "\ufffd\ufffd\u0221\ufffd\u013c\ufffd - writeTxtToFile -- 00 -- 00");
        // Returned unchanged when the file is missing or reading throws, so callers cannot tell
        // that case apart from a stored "1234".
        String Fdata = "1234";
        // file是存放txt文件的路径
       File file = new File(dataFilePath + "/" + file_Name);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The buffer is sized from available() and filled by one read call, so the whole file
            // is decoded in one step.
            byte[] b = new byte[fis.available()];
            fis.read(b);
            // 控制编码格式
            String code = codeType(b);
            // Decodes with the charset name picked by codeType. A file written by this class has
            // no byte-order mark, so it decodes as UTF-8.
            Fdata = EncodingUtils.getString(b, code);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(fis);
        }
        Log.v("sysout", "FJCommon -- \ufffd\ufffd\u0221txt\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd = " + Fdata);
        return Fdata;
    }

    /**
     * 判断文件的编码格式
     *
     * @param fileBytes
     *            :文件的字节数
     * @return 文件编码格式
     */

    private String codeType(byte[] fileBytes) {
        // Used when no byte-order mark matches, as the write path stores UTF-8. Bytes are signed:
        // FF FE is -1 -2, FE FF is -2 -1, and EF BB BF is -17 -69 -65.
        String codeType = "UTF-8";
        byte[] fileStart = new byte[3];
        // Copies at most 3 bytes. For shorter input the rest stay 0 and match no mark, so an empty
        // file decodes as UTF-8 to an empty string.
        System.arraycopy(fileBytes, 0, fileStart, 0, Math.min(fileBytes.length, fileStart.length));
        // For example, a file starting FF FE 41 00 matches this test and is decoded as UTF-16.
        if (fileStart[0] == -1 && fileStart[1] == -2) {
            codeType = "UTF-16";
        } else if (fileStart[0] == -2 && fileStart[1] == -1) {
            // The charset name "UNICODE" is passed to the decoder as it stands.
            codeType = "UNICODE";
        } else if (fileStart[0] == -17 && fileStart[1] == -69
                && fileStart[2] == -65) {
            codeType = "UTF-8";
        }
        return codeType;
    }
}
