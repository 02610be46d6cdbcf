// Stand-in for the merchant's gateway server, which can't be had here: a small working
// replacement that keeps its state in memory and answers the routes that ApiClient calls.
// Node's built-in http only. Start it with:
//   node stubs/gateway-server.js --port 3000 --key KEY --merchant NAME --invoices FILE
// FILE is a JSON array of {transaction_id, product_code, quantity, amount, status, created_at}.
'use strict';
const http = require('http');
const fs = require('fs');

const args = {};
for (let i = 2; i < process.argv.length; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
const port = Number(args.port || 3000);
const apiKey = args.key;
const merchant = args.merchant || 'demo_merchant';
if (!apiKey) {
  console.error('usage: node gateway-server.js --port 3000 --key KEY --merchant NAME --invoices FILE');
  process.exit(2);
}

const invoices = args.invoices ? JSON.parse(fs.readFileSync(args.invoices, 'utf8')) : [];
const mutations = [];

const pad = (n) => String(n).padStart(2, '0');
const dayKey = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
const stamp = (d) => `${dayKey(d)} ${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
const newestFirst = (a, b) => String(b.created_at).localeCompare(String(a.created_at));

function dashboard() {
  const now = new Date();
  const bins = [];
  for (let back = 13; back >= 0; back--) {
    const d = new Date(now.getFullYear(), now.getMonth(), now.getDate() - back);
    const ofDay = mutations.filter((m) => m.created_at.startsWith(dayKey(d)));
    bins.push({ day: d.getDate(), revenue: ofDay.reduce((s, m) => s + m.amount, 0), count: ofDay.length });
  }
  const today = bins[13].revenue;
  const yesterday = bins[12].revenue;
  const matched = mutations.filter((m) => m.status === 'matched').length;
  return {
    merchant_name: merchant,
    total_revenue: mutations.reduce((s, m) => s + m.amount, 0),
    total_mutations: mutations.length,
    today_revenue: today,
    yesterday_revenue: yesterday,
    today_diff_percent: yesterday === 0 ? (today > 0 ? 100 : 0) : Math.round((today - yesterday) / yesterday * 100),
    success_rate: mutations.length === 0 ? 100 : Math.round(matched / mutations.length * 100),
    chart_14_days: bins,
  };
}

function notify(body) {
  const amount = Number(body.amount);
  if (!body.package_name || !(amount > 0)) return [400, { message: 'package_name dan amount wajib diisi' }];
  const mutation = {
    package_name: String(body.package_name), amount, sender: String(body.sender || ''),
    raw_text: String(body.raw_text || ''), status: 'unmatched', created_at: stamp(new Date()),
  };
  const invoice = invoices.filter((inv) => inv.status === 'PENDING' && Number(inv.amount) === amount)
    .sort(newestFirst).pop();
  if (invoice) {
    invoice.status = 'PAID';
    mutation.status = 'matched';
    mutation.transaction_id = invoice.transaction_id;
  }
  mutations.push(mutation);
  return [200, { message: invoice ? `Cocok dengan invoice ${invoice.transaction_id}, LUNAS` : 'Tercatat, tidak ada invoice yang cocok', mutation }];
}

function confirm(id) {
  const invoice = invoices.find((inv) => inv.transaction_id === id);
  if (!invoice) return [404, { message: `Invoice ${id} tidak ditemukan` }];
  if (invoice.status !== 'PENDING') return [409, { message: `Invoice ${id} berstatus ${invoice.status}, bukan PENDING` }];
  invoice.status = 'PAID';
  return [200, { message: `Invoice ${id} ditandai LUNAS`, invoice }];
}

function route(method, path, body) {
  if (method === 'GET' && path === '/api/dashboard') return [200, dashboard()];
  if (method === 'GET' && path === '/api/mutations') return [200, { mutations: mutations.slice().reverse() }];
  if (method === 'GET' && path === '/api/invoices') return [200, { invoices: invoices.slice().sort(newestFirst) }];
  if (method === 'POST' && path === '/api/notify') return notify(body);
  const m = path.match(/^\/api\/invoices\/([^/]+)\/confirm$/);
  if (method === 'POST' && m) return confirm(decodeURIComponent(m[1]));
  return [404, { message: `Rute ${method} ${path} tidak ada` }];
}

http.createServer((req, res) => {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let answer;
    if (req.headers['x-api-key'] !== apiKey) {
      answer = [401, { message: 'API Key tidak valid' }];
    } else {
      try {
        answer = route(req.method, new URL(req.url, 'http://localhost').pathname, raw ? JSON.parse(raw) : {});
      } catch (e) {
        answer = [400, { message: 'Body bukan JSON yang valid' }];
      }
    }
    res.writeHead(answer[0], { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer[1]));
  });
}).listen(port, '127.0.0.1', () => console.log(`gateway stand-in on http://127.0.0.1:${port}`));
