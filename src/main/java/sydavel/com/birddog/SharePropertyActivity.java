package sydavel.com.birddog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Started from PropertyActivity's Share menu item with the extra "tag". Hands the property's
 * details to a share chooser, with the address as subject, and closes.
 */
public class SharePropertyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = getIntent().getStringExtra("tag");
        BirdDogDatabase.Property property = new BirdDogDatabase(this).getProperty(tag);

        String text = "Address: " + property.address
                + "\nContact: " + property.contact
                + "\nPhone: " + BirddogUtils.formatPhoneNumber(property.phone)
                + "\nPrice: " + BirddogUtils.formatCurrency(property.price)
                + "\nNotes: " + property.note
                + "\nDescription: " + property.descriptionKey;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, property.address);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, "Share Property"));
        finish();
    }
}
