/*
 * Shows incoming payment records in a RecyclerView, one row per item of the list given to the
 * constructor. Binding picks a source label and logo from substrings of the item's package name,
 * formats the amount as positive currency, fills in fallback text for empty fields and styles the
 * status pill. The adapter keeps the caller's list rather than a copy, so the caller must notify
 * it after changing that list.
 */
package com.belredor.gateway.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belredor.gateway.R;
import com.belredor.gateway.models.MutationItem;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class MutationAdapter extends RecyclerView.Adapter<MutationAdapter.ViewHolder> {

    private final List<MutationItem> items;
    /**
     * Formats amounts as currency in the Indonesian locale.
     */
    private final NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("id", "ID"));

    public MutationAdapter(List<MutationItem> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mutation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MutationItem item = items.get(position);

        // Atur ikon/logo berdasarkan nama paket aplikasi
        String pkg = item.getPackageName() != null ? item.getPackageName().toLowerCase() : "";
        // The first matching substring wins, so the order of these checks decides the label for a
        // name that contains more than one of them.
        if (pkg.contains("gopay") || pkg.contains("gojek")) {
            holder.tvSource.setText("GoPay Merchant");
            // ivLogo is null-checked on every branch because the row layout may lack the logo
            // view.
            if (holder.ivLogo != null) holder.ivLogo.setImageResource(R.drawable.ic_pay_gopay);
        } else if (pkg.contains("dana")) {
            holder.tvSource.setText("DANA Bisnis");
            if (holder.ivLogo != null) holder.ivLogo.setImageResource(R.drawable.ic_pay_dana);
        } else if (pkg.contains("bca")) {
            holder.tvSource.setText("BCA Merchant");
            if (holder.ivLogo != null) holder.ivLogo.setImageResource(R.drawable.ic_pay_bca);
        } else if (pkg.contains("orderkuota")) {
            holder.tvSource.setText("Order Kuota");
            if (holder.ivLogo != null) holder.ivLogo.setImageResource(R.drawable.ic_pay_orderkuota);
        } else if (pkg.contains("shopee")) {
            holder.tvSource.setText("ShopeePay");
            if (holder.ivLogo != null) holder.ivLogo.setImageResource(R.drawable.ic_pay_shopee);
        } else if (pkg.contains("mandiri") || pkg.contains("livin")) {
            holder.tvSource.setText("Livin' by Mandiri");
            if (holder.ivLogo != null) holder.ivLogo.setImageResource(R.drawable.ic_pay_mandiri);
        } else if (pkg.contains("bri") || pkg.contains("brimo")) {
            holder.tvSource.setText("BRImo BRI");
            if (holder.ivLogo != null) holder.ivLogo.setImageResource(R.drawable.ic_pay_brimo);
        } else if (pkg.contains("bni")) {
            holder.tvSource.setText("BNI Mobile");
            if (holder.ivLogo != null) holder.ivLogo.setImageResource(R.drawable.ic_pay_bni);
        } else {
            // Unknown packages show the raw package name, or the generic QR label when it is
            // empty.
            holder.tvSource.setText(item.getPackageName() != null && !item.getPackageName().isEmpty() 
                ? item.getPackageName() : "QRIS Payment");
            if (holder.ivLogo != null) holder.ivLogo.setImageResource(R.drawable.ic_pay_qris); // Default generic QR
        }

        // The plus sign is always added, since every row is an incoming payment.
        holder.tvAmount.setText("+" + nf.format(item.getAmount()));
        holder.tvRaw.setText(item.getRawText() != null && !item.getRawText().isEmpty() 
            ? item.getRawText() : "Mutasi pembayaran masuk terdeteksi otomatis.");
        holder.tvTime.setText(item.getTime() != null && !item.getTime().isEmpty() ? item.getTime() : "Baru saja");

        // Styling status: "matched" vs lainnya
        if ("matched".equalsIgnoreCase(item.getStatus())) {
            holder.tvStatus.setText("Terverifikasi");
            holder.tvStatus.setTextColor(Color.parseColor("#10B981"));
            holder.tvStatus.setBackgroundResource(R.drawable.bg_pill_green);
        } else {
            holder.tvStatus.setText("Tercatat");
            holder.tvStatus.setTextColor(Color.parseColor("#F5B942"));
            holder.tvStatus.setBackgroundResource(R.drawable.bg_pill_amber);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivLogo;
        TextView tvSource, tvStatus, tvAmount, tvRaw, tvTime;

        public ViewHolder(View itemView) {
            super(itemView);
            ivLogo = itemView.findViewById(R.id.iv_mut_logo);
            tvSource = itemView.findViewById(R.id.tv_mut_source);
            tvStatus = itemView.findViewById(R.id.tv_mut_status);
            tvAmount = itemView.findViewById(R.id.tv_mut_amount);
            tvRaw = itemView.findViewById(R.id.tv_mut_raw);
            tvTime = itemView.findViewById(R.id.tv_mut_time);
        }
    }
}
