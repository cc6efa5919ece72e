/*
 * Stand-in for the external APK encryption (hardening) command-line tool and its service, which
 * cannot be had here. It reads the same options, copies the APK's entries into
 * <d>/<apk name>_signed.apk with every .dex entry AES-encrypted under a key made from the account
 * and strategy, and adds an entry that lists the options it was given.
 */
package stubs

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class EncryptionTool {

    static final List<String> REQUIRED = ['t', 'u', 'r', 'w', 'k', 's', 'd']

    static void main(String[] args) {
        Map<String, String> options = [:]
        for (int i = 0; i + 1 < args.length; i += 2) {
            options[args[i].replaceFirst('^-', '')] = args[i + 1]
        }
        String missing = REQUIRED.find { !options[it] }
        if (missing) {
            System.err.println "missing option -${missing}"
            System.exit(2)
        }
        File apk = new File(options.k)
        if (!apk.isFile()) {
            System.err.println "apk not found: ${apk}"
            System.exit(3)
        }
        byte[] key = MessageDigest.getInstance('SHA-256').digest((options.r + ':' + options.s).getBytes('UTF-8'))
        Cipher cipher = Cipher.getInstance('AES/ECB/PKCS5Padding')
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, 'AES'))
        File out = new File(options.d, apk.name.replaceFirst(/\.apk$/, '') + '_signed.apk')
        out.parentFile.mkdirs()
        int encrypted = 0
        new ZipFile(apk).withCloseable { zip ->
            new ZipOutputStream(new FileOutputStream(out)).withCloseable { zos ->
                zip.entries().each { ZipEntry entry ->
                    byte[] data = zip.getInputStream(entry).bytes
                    if (entry.name.endsWith('.dex')) {
                        data = cipher.doFinal(data)
                        encrypted++
                    }
                    zos.putNextEntry(new ZipEntry(entry.name))
                    zos.write(data)
                    zos.closeEntry()
                }
                zos.putNextEntry(new ZipEntry('assets/encryption.properties'))
                zos.write(("productType=${options.t}\nstrategy=${options.s}\n" +
                        "sign=${options.i ?: false}\nsignFile=${options.g ?: ''}\nsignVersion=${options.v ?: ''}\n" +
                        "flavorPackage=${options.p ?: false}\nflavorPackageName=${options.c ?: ''}\n").getBytes('UTF-8'))
                zos.closeEntry()
            }
        }
        println "encrypted ${encrypted} dex entries into ${out}"
    }
}
