/*
 * Shows one page of finance records fetched from a server endpoint, with a page-size spinner and
 * previous/next buttons to move between pages. Each change of page or size updates currentPage or
 * pageSize on the main thread and calls loadFinance. loadFinance runs the request on a background
 * thread, parses the JSON reply, builds a text listing and posts it back to the UI. The reply's
 * page and page count then replace the local counters, so the navigation limits follow the last
 * successful reply.
 */
package com.quanerel.deeplink;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanerel.deeplink.core.ApiClient;
import com.quanerel.deeplink.core.AppConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinanceActivity extends AppCompatActivity {

    /**
     * A single worker thread runs loads one at a time in the order they were submitted, so quick
     * repeated clicks queue their requests instead of running them in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private TextView tvFinance;
    private TextView tvPageInfo;
    private Spinner spPageSize;
    private Button btnPrev, btnNext;

    /**
     * 1-based page index, kept within 1..totalPages by the button guards and by the clamping of
     * the reply.
     */
    private int currentPage = 1;
    /**
     * Starts at 1, so Next does nothing until a reply reports more pages.
     */
    private int totalPages = 1;
    /**
     * Matches the spinner's first entry, so the initial selection does not trigger a second load
     * through the listener's equality check.
     */
    private int pageSize = 10; // 默认 10

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance);

        tvFinance = findViewById(R.id.tvFinance);
        tvPageInfo = findViewById(R.id.tvPageInfo);
        spPageSize = findViewById(R.id.spPageSize);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);

        // 返回
        findViewById(R.id.btnBackUp).setOnClickListener(v -> finish());

        // 每页数量
        String[] sizes = new String[]{"10", "20", "50", "100"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                sizes
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPageSize.setAdapter(adapter);

        // 默认选 10
        spPageSize.setSelection(0, false);

        spPageSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The items are the strings in sizes, so this parses to 10, 20, 50 or 100.
                // Choosing "20" while pageSize is already 20 makes no request.
                int newSize = Integer.parseInt(parent.getItemAtPosition(position).toString());
                if (newSize != pageSize) {
                    pageSize = newSize;
                    currentPage = 1; // 切换每页数量后回到第一页
                    loadFinance();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        btnPrev.setOnClickListener(v -> {
            if (currentPage > 1) {
                currentPage--;
                loadFinance();
            }
        });

        btnNext.setOnClickListener(v -> {
            if (currentPage < totalPages) {
                currentPage++;
                loadFinance();
            }
        });

        // Initial load of page 1 with the default size.
        loadFinance();
    }

    private void loadFinance() {
        tvFinance.setText("加载中...");
        // Until the reply arrives, the label shows the requested page with the old total, e.g.
        // moving from page 2 to 3 of 5 shows "第3 / 5页".
        tvPageInfo.setText("第" + currentPage + " / " + totalPages + "页");
        // The request takes the page and size as they are now; the counters are only changed on
        // the main thread.
        int page = currentPage;
        int size = pageSize;

        io.submit(() -> {
            try {
                // A new client is built for each request, so it reads the current base URL and
                // session each time.
                ApiClient api = new ApiClient(
                        AppConfig.getBaseUrl(this),
                        AppConfig.getSessionId(this)
                );

                ApiClient.Result r = api.postRaw(
                        "formfinance.php",
                        "action=list&page=" + page + "&page_size=" + size
                );

                // On failure only the text changes, and the counters and button states keep their
                // previous values.
                if (!r.ok) {
                    runOnUiThread(() -> tvFinance.setText("获取失败: " + r.message));
                    return;
                }

                JSONObject o = new JSONObject(r.raw);
                JSONArray rows = o.optJSONArray("rows");

                // Both values are clamped to at least 1, e.g. a reply with page 0 or no "pages"
                // key gives 1.
                int newPage = Math.max(1, o.optInt("page", 1));
                int newPages = Math.max(1, o.optInt("pages", 1));

                // The text is a header with the total, the page size (falling back to the
                // requested size) and page/pages, followed by one block per row.
                StringBuilder sb = new StringBuilder();
                sb.append("==============================\n");
                sb.append("\u93ac\u7ed8\u6f6f\u93c1? ").append(o.optInt("total", 0)).append("    ");
                sb.append("\u59e3\u5fdb\u3009: ").append(o.optInt("page_size", size)).append("\n");
                sb.append("\u8930\u64b3\u58a0\u6924? ").append(newPage).append(" / ").append(newPages).append("\n");
                sb.append("==============================\n\n");

                // If rows is missing, only the header is shown. Entries that are not objects are
                // skipped.
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject it = rows.optJSONObject(i);
                        if (it == null) continue;

                        // Absent fields fall back to 0, an empty string or "-", so a partial row
                        // still renders.
                        sb.append("#").append(it.optInt("id", 0)).append("    ")
                                .append(it.optString("created_at", "")).append("\n");

                        sb.append("\u7eeb\u8bf2\u7037: ").append(it.optString("flow_type", "-")).append("\n");

                        sb.append("\u7ec9\ue21a\u578e\u9359\u6a3a\u59e9: ").append(it.optString("points_delta", "0")).append("    ");
                        sb.append("\u95b2\u6226\ue582\u9359\u6a3a\u59e9: ").append(it.optString("cash_delta", "0")).append("\n");

                        sb.append("\u9358\u71b7\u6d1c: ").append(it.optString("reason", "-")).append("\n");

                        sb.append("------------------------------\n\n");
                    }
                }

                // The counters are changed only here on the main thread.
                runOnUiThread(() -> {
                    currentPage = newPage;
                    totalPages = newPages;
                    tvFinance.setText(sb.toString());
                    tvPageInfo.setText("第" + currentPage + " / " + totalPages + "页");

                    // Buttons follow the reply, e.g. page 1 of 3 disables Prev and enables Next.
                    btnPrev.setEnabled(currentPage > 1);
                    btnNext.setEnabled(currentPage < totalPages);
                });

            } catch (Exception e) {
                // Any exception, including a reply body that is not valid JSON, shows only its
                // message and leaves the counters unchanged.
                runOnUiThread(() -> tvFinance.setText("异常: " + e.getMessage()));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops queued loads and tries to interrupt the running one.
        io.shutdownNow();
        super.onDestroy();
    }
}
