/*
 * Hosts a WebView on the site's write page and fills its title and body fields from a markdown
 * article fetched from a local task server. Each fill button calls loadArticle, which posts a
 * command to the server on a background thread and returns the output and exit code on the main
 * thread. The callback splits the first '# ' heading from the rest and passes the chosen part to
 * injectTitle or injectBody, which run JavaScript in the page. The web field is created in
 * onCreate and must exist before any button handler runs, and probeDom shows the page's editable
 * elements in a dialog.
 */
package com.termux.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HabrActivity extends Activity {
    private static final String HABR_WRITE = "https://habr.com/ru/write/";
    /**
     * Loopback endpoint that postTask sends every request to as a JSON object with a single "task"
     * field.
     */
    private static final String SERVER = "http://127.0.0.1:8767/task";
    private WebView web;
    /**
     * Main-thread handler, so results from the worker thread touch views and toasts only on the UI
     * thread.
     */
    private Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Converts dp to pixels by screen density and truncates; for example, 14dp at density 2.75 is
     * 38.5, which is cast to 38.
     */
    private int dp(float dp){return (int)(dp*getResources().getDisplayMetrics().density);}
    /**
     * Resolves a theme attribute, following references, and returns the raw data word, which is
     * the color value when the attribute holds a color.
     */
    private int color(int attr){TypedValue v=new TypedValue();getTheme().resolveAttribute(attr,v,true);return v.data;}
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}

    /**
     * Blocks on network I/O, so it must not run on the main thread, and loadArticle calls it only
     * from a worker. Connecting times out after 5 s and reading after 60 s.
     */
    private JSONObject postTask(String task)throws Exception{
        HttpURLConnection h=(HttpURLConnection)new URL(SERVER).openConnection();
        h.setRequestMethod("POST");h.setDoOutput(true);h.setConnectTimeout(5000);h.setReadTimeout(60000);
        h.setRequestProperty("Content-Type","application/json; charset=utf-8");
        String body=new JSONObject().put("task",task).toString();
        OutputStream o=h.getOutputStream();o.write(body.getBytes("UTF-8"));o.close();
        // For status 400 and above it reads the error stream, so the server's JSON error body is
        // still parsed instead of the input stream throwing.
        InputStream in=h.getResponseCode()>=400?h.getErrorStream():h.getInputStream();
        BufferedReader br=new BufferedReader(new InputStreamReader(in,"UTF-8"));
        // readLine drops line breaks between lines, so the whole reply must form one valid JSON
        // object or the constructor throws.
        StringBuilder sb=new StringBuilder();String l;while((l=br.readLine())!=null)sb.append(l);br.close();
        return new JSONObject(sb.toString());
    }

    /**
     * Receives the article text and exit code; loadArticle always delivers it through the ui
     * handler.
     */
    interface ArticleCallback{void onResult(String content,int code);}

    private void loadArticle(final ArticleCallback cb){
        new Thread(new Runnable(){public void run(){
            try{
                // Sends a command that prints the cached markdown file. A reply without exit_code
                // defaults to 1, so it counts as a failure.
                JSONObject r=postTask("auto:cat ~/.cache/articles/habr.md");
                final String out=r.optString("output","");
                final int code=r.optInt("exit_code",1);
                ui.post(new Runnable(){public void run(){cb.onResult(out,code);}});
            }catch(Exception e){
                // Any I/O or JSON failure becomes a message with code 1, so callers take their
                // error path and show the message in a toast.
                ui.post(new Runnable(){public void run(){cb.onResult("Ошибка: "+e.getMessage(),1);}});
            }
        }}).start();
    }

    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(color(R.attr.appBg));

        // title row
        LinearLayout tr=new LinearLayout(this);tr.setOrientation(LinearLayout.HORIZONTAL);tr.setGravity(android.view.Gravity.CENTER_VERTICAL);tr.setPadding(dp(14),dp(12),dp(14),dp(12));
        TextView ttl=new TextView(this);ttl.setText("Хабр — публикация");ttl.setTextSize(18);ttl.setTextColor(color(R.attr.appTextPrimary));ttl.setTypeface(Typeface.create("syne",Typeface.BOLD));
        ttl.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));tr.addView(ttl);
        Button close=new Button(this);close.setText("");close.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_x,0,0);
        close.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});
        tr.addView(close);root.addView(tr);

        // action buttons
        LinearLayout ar=new LinearLayout(this);ar.setOrientation(LinearLayout.HORIZONTAL);ar.setPadding(dp(8),0,dp(8),dp(8));

        Button btnT=new Button(this);btnT.setText("Заголовок");btnT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pencil,0,0,0);btnT.setCompoundDrawablePadding(dp(6));
        btnT.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));btnT.setOnClickListener(new View.OnClickListener(){public void onClick(View v){fillTitle();}});
        ar.addView(btnT);

        Button btnB=new Button(this);btnB.setText("Тело");btnB.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_text,0,0,0);btnB.setCompoundDrawablePadding(dp(6));
        btnB.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));btnB.setOnClickListener(new View.OnClickListener(){public void onClick(View v){fillBody();}});
        ar.addView(btnB);

        Button btnD=new Button(this);btnD.setText("DOM");btnD.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search,0,0,0);btnD.setCompoundDrawablePadding(dp(6));
        btnD.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));btnD.setOnClickListener(new View.OnClickListener(){public void onClick(View v){probeDom();}});
        ar.addView(btnD);

        Button btnReload=new Button(this);btnReload.setText("Перезагрузить");btnReload.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh,0,0,0);btnReload.setCompoundDrawablePadding(dp(6));
        btnReload.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));btnReload.setOnClickListener(new View.OnClickListener(){public void onClick(View v){web.reload();}});
        ar.addView(btnReload);
        root.addView(ar);

        web=new WebView(this);
        WebSettings ws=web.getSettings();ws.setJavaScriptEnabled(true);ws.setDomStorageEnabled(true);
        // Removes the "; wv" token from the default user agent string before the first page load.
        ws.setUserAgentString(ws.getUserAgentString().replace("; wv",""));
        CookieManager.getInstance().setAcceptCookie(true);
        // Accepts first- and third-party cookies, so cookies the page sets are stored for later
        // loads in this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web,true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient());
        // Height 0 with weight 1 lets the WebView take all vertical space left after the title and
        // button rows.
        web.setLayoutParams(new LinearLayout.LayoutParams(-1,0,1));
        root.addView(web);
        setContentView(root);
        web.loadUrl(HABR_WRITE);
    }

    private void fillTitle(){
        toast("Загружаю заголовок...");
        loadArticle(new ArticleCallback(){public void onResult(String c,int code){
            // A non-zero code or empty output aborts; on failure c holds the error text built by
            // loadArticle.
            if(code!=0||c==null||c.isEmpty()){toast("Не могу загрузить: "+c);return;}
            String title="";
            // Extract title from markdown (first # heading)
            if(c.startsWith("# ")){
                int nl=c.indexOf('\n');
                // The title is taken only when the text starts with "# " and has a newline after
                // it. For example, "# Hello\nBody" gives nl=7 and title "Hello". A one-line file
                // or a missing heading leaves the title empty, and injectTitle still runs with "".
                if(nl>0)title=c.substring(2,nl).trim();
            }
            injectTitle(title);
        }});
    }

    private void fillBody(){
        toast("Загружаю тело...");
        loadArticle(new ArticleCallback(){public void onResult(String c,int code){
            if(code!=0||c==null||c.isEmpty()){toast("Не могу загрузить: "+c);return;}
            // Strip first heading (title) line
            if(c.startsWith("# ")){
                int nl=c.indexOf('\n');
                // Keeps everything after the first newline, trimmed; for example, "# T\n\nText"
                // becomes "Text". Without a leading heading the whole text is injected.
                if(nl>0)c=c.substring(nl+1).trim();
            }
            injectBody(c);
        }});
    }

    private void injectTitle(final String t){
        // Tries three selectors in order and sets the value through the native prototype setter,
        // then fires bubbling input and change events so listeners on the page pick up the new
        // value. JSONObject.quote turns t into a valid JavaScript string literal.
        String js="(function(){try{"
            +"var ta=document.querySelector('textarea.editor-title') || document.querySelector('textarea[placeholder*=\"аголов\"]') || document.querySelector('textarea[name=\"title\"]');"
            +"if(!ta)return 'ERR:no_title_field';"
            +"var proto=ta.tagName==='TEXTAREA'?HTMLTextAreaElement.prototype:HTMLInputElement.prototype;"
            +"var setter=Object.getOwnPropertyDescriptor(proto,'value').set;"
            +"setter.call(ta,"+JSONObject.quote(t)+");"
            +"ta.dispatchEvent(new Event('input',{bubbles:true}));"
            +"ta.dispatchEvent(new Event('change',{bubbles:true}));"
            +"return 'OK:'+ta.value.length;"
            +"}catch(e){return 'ERR:'+e.message;}})()";
        web.evaluateJavascript(js,new ValueCallback<String>(){public void onReceiveValue(String r){
            // evaluateJavascript returns the script's result JSON-encoded, so the quotes are
            // stripped before the OK prefix is checked.
            String s=r!=null?r.replace("\"",""):"null";
            if(s.startsWith("OK"))toast("Заголовок вставлен");
            else toast("Title: "+s);
        }});
    }

    private void injectBody(final String c){
        // Focus comes first so that, on the execCommand path, insertText goes in at the field's
        // caret. A textarea is filled through the value setter as in injectTitle. The returned tag
        // and length show which path ran.
        String js="(function(){try{"
            +"var ce=document.querySelector('textarea.editor-body') || document.querySelector('textarea[placeholder*=\"екст публикации\"]') || document.querySelector('textarea.editor');"
            +"if(!ce)return 'ERR:no_body_field';"
            +"ce.focus();"
            // Handle textarea
            +"if(ce.tagName==='TEXTAREA'){"
            +"  var setter=Object.getOwnPropertyDescriptor(HTMLTextAreaElement.prototype,'value').set;"
            +"  setter.call(ce,"+JSONObject.quote(c)+");"
            +"  ce.dispatchEvent(new Event('input',{bubbles:true}));"
            +"  return 'OK:ta:'+ce.value.length;"
            +"}"
            // Handle contenteditable
            +"document.execCommand('insertText',false,"+JSONObject.quote(c)+");"
            +"return 'OK:ce:'+ce.innerText.length;"
            +"}catch(e){return 'ERR:'+e.message;}})()";
        web.evaluateJavascript(js,new ValueCallback<String>(){public void onReceiveValue(String r){
            String s=r!=null?r.replace("\"",""):"null";
            if(s.startsWith("OK"))toast("Статья вставлена. Проверь и жми «Сохранить» внизу.");
            else toast("Проблема: "+s+" — скопируй текст вручную");
        }});
    }

    private void probeDom(){
        // Lists names, ids, placeholders, classes and roles of textareas, contenteditable elements
        // and CodeMirror nodes, plus the body HTML length, to show which selectors the inject
        // methods could target. Strings are truncated to keep the dialog short.
        web.evaluateJavascript("(function(){try{var out={};"
            +"out.textareas=[];document.querySelectorAll('textarea').forEach(function(t){  out.textareas.push({n:t.name||'',id:t.id||'',ph:(t.placeholder||'').substring(0,30),cls:(t.className||'').substring(0,40)});});"
            +"out.ce=[];document.querySelectorAll('[contenteditable=true]').forEach(function(e){  out.ce.push({cls:(e.className||'').substring(0,50),id:e.id||'',role:e.getAttribute('role')||''});});"
            +"out.cm=[];document.querySelectorAll('.CodeMirror, .cm-editor, .cm-content').forEach(function(e){  out.cm.push({cls:(e.className||'').substring(0,50),tag:e.tagName});});"
            +"out.bodyLen=document.body.innerHTML.length;"
            +"return JSON.stringify(out);"
        +"}catch(e){return 'ERR:'+e.message;}})()",new ValueCallback<String>(){public void onReceiveValue(String r){
            // Strips the backslashes and quotes left by double encoding (JSON.stringify, then
            // evaluateJavascript) so the dialog is readable; the result is no longer valid JSON.
            String s=r!=null?r.replace("\\","").replace("\"",""):"null";
            new AlertDialog.Builder(HabrActivity.this).setTitle("DOM Хабра").setMessage(s).setPositiveButton("OK",null).show();
        }});
    }
}
