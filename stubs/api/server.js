// Stand-in for the SkinCheck API and the ingredient translation host, which can't be had here.
// Serves the products, hazards, categories, affiliates and ingredients of data.json with real
// filtering and paging, keeps wishlists and washbags per user, and stores submitted products
// (with their images) under SUBMISSIONS_DIR.
// Usage: node server.js PORT [SUBMISSIONS_DIR]
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const port = Number(process.argv[2] || 8089);
const submissionsDir = process.argv[3] || path.join(__dirname, 'submissions');
const lists = { wishlist: {}, washbag: {} };
// An 8x8 solid blue PNG for product, category and profile images
const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mOI7t2BFTEMLQkAi+BoAT/zgS0AAAAASUVORK5CYII=', 'base64');

function withImage(host, item) {
  return Object.assign({}, item, { image: 'http://' + host + item.image });
}

function page(items, query) {
  const skip = Number(query.get('skip') || 0);
  const limit = query.has('limit') ? Number(query.get('limit')) : items.length;
  return items.slice(skip, skip + limit);
}

function searchProducts(term) {
  const parts = term.split('/');
  if (parts[0] === 'category' && parts.length >= 3) {
    const sub = decodeURIComponent(parts.slice(2).join('/'));
    return data.products.filter(p => p.category === parts[1] && p.sub_category === sub);
  }
  const text = decodeURIComponent(term).trim().toLowerCase();
  if (/^\d+$/.test(text)) {
    return data.products.filter(p => p.EAN === text);
  }
  const words = text.split(/\s+/).filter(w => w);
  return data.products.filter(p => {
    const hay = (p.brand + ' ' + p.name.USA).toLowerCase();
    return words.every(w => hay.includes(w));
  });
}

function translations(name) {
  const entry = data.ingredients.find(i => i._id === name);
  return entry && entry.locale.zh ? [entry.locale.zh] : [];
}

function route(req, body) {
  const url = new URL(req.url, 'http://' + req.headers.host);
  const seg = url.pathname.split('/').filter(s => s).map(decodeURIComponent);
  const host = req.headers.host;
  const products = items => ({ data: items.map(p => withImage(host, p)) });

  if (req.method === 'GET') {
    if (seg[0] === 'img') return { png: true };
    if (seg[0] === 'hazard') return data.hazards;
    if (seg[0] === 'category') return data.categories.map(c => withImage(host, c));
    if (seg[0] === 'search' && seg[1] === 'product') {
      const term = url.pathname.slice('/search/product/'.length);
      return products(page(searchProducts(term), url.searchParams));
    }
    if (seg[0] === 'search' && seg[1] === 'ingredients') {
      const text = (seg[2] || '').toLowerCase();
      const names = page(data.ingredients.map(i => i._id).filter(n => n.toLowerCase().includes(text)), url.searchParams);
      const dict = {};
      names.forEach(n => { dict[n] = translations(n); });
      return { data: names, dict: dict };
    }
    if (seg[0] === 'affiliates') {
      const found = (seg[1] || '').split(',').filter(e => data.affiliates[e])
        .map(e => ({ _id: e, main: data.affiliates[e] }));
      return found.length ? found : { error: { message: 'No affiliates found' } };
    }
    if (seg[0] === 'feed') {
      return products(page(data.products.filter(p => p.feed === Number(seg[1])), url.searchParams));
    }
    if ((seg[0] === 'wishlist' || seg[0] === 'washbag') && seg.length === 2) {
      const eans = lists[seg[0]][seg[1]] || [];
      return products(eans.map(e => data.products.find(p => p.EAN === e)).filter(p => p));
    }
    if (seg[0] === 'translation' && seg[1] === 'inci') {
      const names = (seg[2] || '').split(',').map(n => n.trim()).filter(n => n);
      return { data: data.ingredients.filter(i => names.includes(i._id)) };
    }
  }
  if ((req.method === 'PUT' || req.method === 'DELETE') && (seg[0] === 'wishlist' || seg[0] === 'washbag') && seg.length === 3) {
    const eans = lists[seg[0]][seg[1]] = (lists[seg[0]][seg[1]] || []).filter(e => e !== seg[2]);
    if (req.method === 'PUT') eans.push(seg[2]);
    return { data: eans };
  }
  if (req.method === 'POST' && seg[0] === 'product') {
    const form = new URLSearchParams(body);
    const id = form.get('barcode') + '-' + Date.now();
    const dir = path.join(submissionsDir, id);
    fs.mkdirSync(dir, { recursive: true });
    fs.writeFileSync(path.join(dir, 'front.jpg'), Buffer.from(form.get('image_front') || '', 'base64'));
    form.getAll('image_ingredients[]').forEach((img, i) =>
      fs.writeFileSync(path.join(dir, 'back' + (i + 1) + '.jpg'), Buffer.from(img, 'base64')));
    fs.writeFileSync(path.join(dir, 'submission.json'), JSON.stringify({
      barcode: form.get('barcode'), userid: form.get('userid'), backPictures: form.getAll('image_ingredients[]').length }));
    return { data: id };
  }
  return null;
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', chunk => { body += chunk; });
  req.on('end', () => {
    const answer = route(req, body);
    if (answer && answer.png) {
      res.writeHead(200, { 'Content-Type': 'image/png' });
      res.end(PNG);
    } else if (answer) {
      res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
      res.end(JSON.stringify(answer));
    } else {
      res.writeHead(404, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify({ error: { message: 'Not found' } }));
    }
  });
}).listen(port, '127.0.0.1', () => console.log('SkinCheck API stand-in on port ' + port));
