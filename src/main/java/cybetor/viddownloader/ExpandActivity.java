package cybetor.viddownloader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.a.FaqAdapter;
import com.a.FaqRepository;

/**
 * The sign-in help: the FAQ questions, each showing or hiding its answer when tapped.
 */
public class ExpandActivity extends AppCompatActivity {
    // AnswerViewHolder takes its colours from this screen's resources.
    public static ExpandActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.expand_layout);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FaqAdapter(FaqRepository.getFaqGroups()));
    }
}
