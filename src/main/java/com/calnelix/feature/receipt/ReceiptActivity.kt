/*
 * Shows one receipt, with the shop name as the action bar title and the photo loaded by Glide from
 * photoPath. The ReceiptNode arrives as a Serializable extra under RECEIPT and is saved back under
 * the same key, so a recreated activity restores it without the intent.
 */
package com.calnelix.feature.receipt

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.calnelix.R
import com.calnelix.model.ReceiptNode

class ReceiptActivity : AppCompatActivity() {

    companion object {
        const val RECEIPT = "receipt"
    }

    private lateinit var receipt: ReceiptNode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt)
        loadValues(savedInstanceState)

        supportActionBar!!.run {
            setDisplayHomeAsUpEnabled(true)
            title = receipt.shopName
        }

        Glide.with(this).load(receipt.photoPath).into(findViewById<ImageView>(R.id.photo))
    }

    /**
     * Prefers saved state over the launch intent. This throws if the intent has no extras or the
     * value under RECEIPT is missing or not a ReceiptNode.
     */
    private fun loadValues(savedInstanceState: Bundle?) {
        receipt = if (savedInstanceState != null) {
            savedInstanceState.getSerializable(RECEIPT) as ReceiptNode
        } else {
            intent.extras!!.getSerializable(RECEIPT) as ReceiptNode
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(RECEIPT, receipt)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up arrow only closes this screen rather than navigating to a parent activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
