/*
 * Stand-in for the app-distribution service (its upload and getCOSToken API and the COS upload
 * endpoint) and for the chat robot webhook, which cannot be reached here. It listens on
 * 127.0.0.1 only, stores what is uploaded and answers in the JSON form that the publish plugin
 * reads. Usage: PgyerServer <port> <accepted api key> [storage folder]
 *   POST <base>/upload, POST <base>/getCOSToken, POST <base>/cosUpload, POST /robot/send
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.security.MessageDigest
import java.util.zip.ZipFile

class PgyerServer {

    final String apiKey
    final File storage
    final HttpServer server
    final Map<String, Integer> uploadCounts = [:]
    final Map<String, Map> tokens = [:]

    PgyerServer(int port, String apiKey, File storage) {
        this.apiKey = apiKey
        this.storage = storage
        storage.mkdirs()
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName('127.0.0.1'), port), 0)
        server.createContext('/') { HttpExchange exchange ->
            try {
                answer(exchange, handle(exchange))
            } catch (Exception e) {
                answer(exchange, [code: 500, message: e.toString(), data: [:]])
            }
        }
        server.start()
    }

    int getPort() {
        server.address.port
    }

    void stop() {
        server.stop(0)
    }

    static void main(String[] args) {
        File storage = args.length > 2 ? new File(args[2]) : File.createTempDir()
        PgyerServer server = new PgyerServer(args[0] as int, args[1], storage)
        println "distribution service stand-in on http://127.0.0.1:${server.port}/apiv2/app, webhook /robot/send, files in ${storage}"
    }

    private Map handle(HttpExchange exchange) {
        String path = exchange.requestURI.path
        byte[] body = exchange.requestBody.bytes
        if (path == '/robot/send') {
            return webhook(body)
        }
        Map<String, Object> form = parseMultipart(body, exchange.requestHeaders.getFirst('Content-Type'))
        if (path.endsWith('/upload')) {
            if (form._api_key != apiKey) {
                return [code: 1002, message: '_api_key not found', data: [:]]
            }
            return [code: 0, message: '', data: store(form.file as Map, form.buildUpdateDescription as String, path)]
        }
        if (path.endsWith('/getCOSToken')) {
            if (form._api_key != apiKey) {
                return [code: 1002, message: '_api_key not found', data: [:]]
            }
            String key = UUID.randomUUID().toString()
            Map params = [signature: UUID.randomUUID().toString(), 'x-cos-security-token': UUID.randomUUID().toString()]
            tokens[key] = params + [description: form.buildUpdateDescription]
            String endpoint = "http://127.0.0.1:${port}${path.replaceFirst(/getCOSToken$/, 'cosUpload')}"
            return [code: 0, message: '', data: [endpoint: endpoint, key: key, params: params]]
        }
        if (path.endsWith('/cosUpload')) {
            Map token = tokens[form.key as String]
            if (token == null || token.signature != form.signature
                    || token['x-cos-security-token'] != form['x-cos-security-token']) {
                return [code: 1003, message: 'invalid upload signature', data: [:]]
            }
            tokens.remove(form.key)
            return [code: 0, message: '', data: store(form.file as Map, token.description as String, path)]
        }
        [code: 404, message: "no such api: ${path}", data: [:]]
    }

    private Map store(Map file, String description, String path) {
        if (file == null) {
            throw new IllegalArgumentException('no file part')
        }
        byte[] bytes = file.bytes as byte[]
        String buildKey = MessageDigest.getInstance('MD5').digest(bytes).encodeHex().toString()
        File saved = new File(storage, buildKey + '_' + file.filename)
        saved.bytes = bytes
        String name = (file.filename as String).replaceFirst(/\.apk$/, '')
        int count = uploadCounts[name] = (uploadCounts[name] ?: 0) + 1
        String manifest = ''
        try {
            new ZipFile(saved).withCloseable { zip ->
                def entry = zip.getEntry('AndroidManifest.xml')
                manifest = entry ? zip.getInputStream(entry).getText('UTF-8') : ''
            }
        } catch (IOException ignored) {
            // not a zip: no version information
        }
        String base = "http://127.0.0.1:${port}${path.replaceFirst(/\/[^\/]*$/, '')}"
        [buildKey              : buildKey,
         buildName             : name,
         buildVersion          : (manifest =~ /versionName="([^"]*)"/).with { it.find() ? it.group(1) : '' },
         buildVersionNo        : (manifest =~ /versionCode="([^"]*)"/).with { it.find() ? it.group(1) : '' },
         buildBuildVersion     : count as String,
         buildFileSize         : bytes.length as String,
         buildUpdated          : new java.text.SimpleDateFormat('yyyy-MM-dd HH:mm:ss').format(new Date()),
         buildUpdateDescription: description ?: '',
         buildQRCodeURL        : "${base}/qrcode/${buildKey}".toString()]
    }

    private static Map webhook(byte[] body) {
        try {
            def message = new JsonSlurper().parseText(new String(body, 'UTF-8'))
            println "webhook message:\n${message.text.content}\nmentioned_mobile_list: ${message.text.mentioned_mobile_list}"
            return [errcode: 0, errmsg: 'ok']
        } catch (Exception e) {
            return [errcode: 300001, errmsg: "invalid json: ${e.message}".toString()]
        }
    }

    /**
     * Text parts become strings; a part with a filename becomes [filename: ..., bytes: ...]. The
     * last part may end without the closing "--".
     */
    static Map<String, Object> parseMultipart(byte[] body, String contentType) {
        String boundary = (contentType =~ /boundary=(.+)$/).with { it.find() ? it.group(1).trim() : null }
        Map<String, Object> form = [:]
        if (!boundary) {
            return form
        }
        String raw = new String(body, 'ISO-8859-1')
        raw.split(java.util.regex.Pattern.quote('--' + boundary)).each { String part ->
            int headerEnd = part.indexOf('\r\n\r\n')
            if (headerEnd < 0) {
                return
            }
            String headers = part.substring(0, headerEnd)
            String content = part.substring(headerEnd + 4)
            content = content.endsWith('\r\n') ? content.substring(0, content.length() - 2) : content
            String name = (headers =~ /(?<![a-z])name="?([^";\r\n]+)"?/).with { it.find() ? it.group(1) : null }
            String filename = (headers =~ /filename="?([^";\r\n]+)"?/).with { it.find() ? it.group(1) : null }
            byte[] bytes = content.getBytes('ISO-8859-1')
            form[name] = filename ? [filename: filename, bytes: bytes] : new String(bytes, 'UTF-8')
        }
        form
    }

    private static void answer(HttpExchange exchange, Map response) {
        byte[] bytes = JsonOutput.toJson(response).getBytes('UTF-8')
        exchange.responseHeaders.set('Content-Type', 'application/json;charset=utf-8')
        exchange.sendResponseHeaders(200, bytes.length)
        exchange.responseBody.withCloseable { it.write(bytes) }
        println "${exchange.requestMethod} ${exchange.requestURI.path} -> ${new String(bytes, 'UTF-8')}"
    }
}
