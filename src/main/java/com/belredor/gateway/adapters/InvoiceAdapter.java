/*
 * Lists invoices in a RecyclerView and filters them by status and by a search text. The full data
 * lives in originalList and the rows shown live in displayedList; updateData and filter both
 * rebuild displayedList through applyFilter, which keeps the last query and status, so new data
 * arrives already filtered. Binding turns each status into a label, colour and pill background and
 * shows a manual-confirm button only for pending invoices. Both buttons forward the bound item to
 * OnInvoiceActionListener.
 */
package com.belredor.gateway.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belredor.gateway.R;
import com.belredor.gateway.models.InvoiceItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.ViewHolder> {

    public interface OnInvoiceActionListener {
        void onConfirmManual(InvoiceItem item);
        void onItemClick(InvoiceItem item);
    }

    /**
     * Holds every invoice from the last update; displayedList is always rebuilt from it, never
     * edited on its own.
     */
    private final List<InvoiceItem> originalList = new ArrayList<>();
    private final List<InvoiceItem> displayedList = new ArrayList<>();
    private final OnInvoiceActionListener listener;
    /**
     * Formats amounts as currency in the Indonesian locale.
     */
    private final NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("id", "ID"));

    /**
     * The query is stored trimmed and lower-cased and the status upper-cased, so applyFilter
     * compares them directly.
     */
    private String currentQuery = "";
    private String currentStatusFilter = "ALL";

    public InvoiceAdapter(List<InvoiceItem> data, OnInvoiceActionListener listener) {
        this.listener = listener;
        if (data != null) {
            // The defaults ("" and "ALL") match everything, so both lists start with the same
            // items without running the filter.
            originalList.addAll(data);
            displayedList.addAll(data);
        }
    }

    public void updateData(List<InvoiceItem> newData) {
        originalList.clear();
        if (newData != null) {
            originalList.addAll(newData);
        }
        // Reuses the current query and status, so a filter the user set still applies to fresh
        // data.
        applyFilter();
    }

    public void filter(String query, String statusFilter) {
        this.currentQuery = query != null ? query.trim().toLowerCase() : "";
        // A null status resets to "ALL"; a null query clears the search.
        this.currentStatusFilter = statusFilter != null ? statusFilter.toUpperCase() : "ALL";
        applyFilter();
    }

    private void applyFilter() {
        displayedList.clear();
        for (InvoiceItem item : originalList) {
            boolean statusMatch = true;
            if (!"ALL".equals(currentStatusFilter)) {
                // A null status is shown as pending, so it is filtered as pending too.
                statusMatch = currentStatusFilter.equalsIgnoreCase(item.getStatus() != null ? item.getStatus() : "PENDING");
            }

            boolean queryMatch = true;
            if (!currentQuery.isEmpty()) {
                String id = item.getTransactionId() != null ? item.getTransactionId().toLowerCase() : "";
                String prod = item.getProductCode() != null ? item.getProductCode().toLowerCase() : "";
                // The amount is cut to an int before matching, so 15000.75 becomes "15000" and a
                // query of "500" matches it.
                String amt = String.valueOf((int) item.getAmount());
                // An invoice matches when the query appears in its id, product code or
                // whole-number amount; null id or code counts as empty text.
                queryMatch = id.contains(currentQuery) || prod.contains(currentQuery) || amt.contains(currentQuery);
            }

            if (statusMatch && queryMatch) {
                displayedList.add(item);
            }
        }
        // The whole list is rebound, since rows may be added or removed anywhere.
        notifyDataSetChanged();
    }

    /**
     * Reports the filtered list, so it is true when a filter hides every invoice even if data
     * exists.
     */
    public boolean isEmpty() {
        return displayedList.isEmpty();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invoice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        InvoiceItem item = displayedList.get(position);

        holder.tvId.setText(item.getTransactionId());
        holder.tvProduct.setText(item.getProductCode() + " (" + item.getQuantity() + "x)");
        holder.tvAmount.setText(nf.format(item.getAmount()));
        
        String createdAt = item.getCreatedAt();
        // A null, blank or literal "null" timestamp is shown as "just now".
        String displayTime = (createdAt == null || "null".equalsIgnoreCase(createdAt) || createdAt.trim().isEmpty())
                ? "Baru saja" : createdAt;
        holder.tvTime.setText(displayTime);

        // Status is compared upper-cased; null is treated as pending, matching the rule in
        // applyFilter.
        String status = item.getStatus() != null ? item.getStatus().toUpperCase() : "PENDING";
        if ("PAID".equals(status)) {
            holder.tvStatus.setText("Lunas");
            holder.tvStatus.setTextColor(Color.parseColor("#10B981")); // Emerald Green
            holder.tvStatus.setBackgroundResource(R.drawable.bg_pill_green);
            holder.btnManualConfirm.setVisibility(View.GONE);
        } else if ("PENDING".equals(status)) {
            holder.tvStatus.setText("Menunggu bayar");
            holder.tvStatus.setTextColor(Color.parseColor("#F5B942")); // Amber
            holder.tvStatus.setBackgroundResource(R.drawable.bg_pill_amber);
            holder.btnManualConfirm.setVisibility(View.VISIBLE);
            holder.btnManualConfirm.setOnClickListener(v -> {
                if (listener != null) listener.onConfirmManual(item);
            });
        } else {
            holder.tvStatus.setText("Kedaluwarsa");
            holder.tvStatus.setTextColor(Color.parseColor("#EF4444")); // Red
            holder.tvStatus.setBackgroundResource(R.drawable.bg_pill_gray);
            holder.btnManualConfirm.setVisibility(View.GONE);
        }

        // The click listener is reset on every bind so a recycled row reports the item it now
        // shows.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return displayedList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvId, tvStatus, tvProduct, tvAmount, tvTime;
        Button btnManualConfirm;

        public ViewHolder(View itemView) {
            super(itemView);
            tvId = itemView.findViewById(R.id.tv_inv_id);
            tvStatus = itemView.findViewById(R.id.tv_inv_status);
            tvProduct = itemView.findViewById(R.id.tv_inv_product);
            tvAmount = itemView.findViewById(R.id.tv_inv_amount);
            tvTime = itemView.findViewById(R.id.tv_inv_time);
            btnManualConfirm = itemView.findViewById(R.id.btn_manual_confirm);
        }
    }
}
