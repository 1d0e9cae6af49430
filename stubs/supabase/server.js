// Stand-in for the Qualador app's servers (test/dev only; not Supabase's code): one HTTP server on
// 127.0.0.1:54321 serving what the app's supabase-kt clients call (PostgREST under /rest/v1,
// Realtime under /realtime/v1) over a local PostgreSQL, plus the map tiles (/tiles) and the address
// search (/nominatim). Started and stopped by ../stand-ins.sh.
'use strict';

const http = require('http');
const { createPool, SchemaCache, WriteQueue } = require('./lib/db');
const { Rest, sendJson } = require('./lib/rest');
const { Realtime } = require('./lib/realtime');
const { handleTile } = require('./lib/tiles');
const { Nominatim } = require('./lib/nominatim');

const HOST = process.env.STUB_HOST || '127.0.0.1';
const PORT = Number(process.env.STUB_PORT || 54321);
const MAX_BODY = 1024 * 1024;

function apiKeyOf(req, query) {
  return req.headers.apikey || query.get('apikey');
}

function noApiKey(res) {
  sendJson(res, 401, JSON.stringify({ message: 'No API key found in request', hint: 'No `apikey` request header or url param was found.' }));
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > MAX_BODY) {
        reject(Object.assign(new Error('body too large'), { tooLarge: true }));
        req.destroy();
      } else {
        chunks.push(c);
      }
    });
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
    req.on('error', reject);
  });
}

function notFound(res) {
  sendJson(res, 404, JSON.stringify({ message: 'Not found' }));
}

async function main() {
  const pool = createPool();
  pool.on('error', (e) => console.error('postgres pool error:', e.message));
  const schema = new SchemaCache(pool);
  await schema.load();
  const realtime = new Realtime(schema);
  const rest = new Rest(pool, schema, new WriteQueue(), realtime);
  const nominatim = new Nominatim();

  const server = http.createServer(async (req, res) => {
    try {
      const url = new URL(req.url, 'http://stand-in');
      const p = url.pathname;
      const query = url.searchParams;
      if (p.startsWith('/rest/v1/')) {
        if (!apiKeyOf(req, query)) return noApiKey(res);
        const body = req.method === 'POST' || req.method === 'PATCH' ? await readBody(req) : null;
        await rest.handle(req, res, p.slice('/rest/v1/'.length), query, body);
        return;
      }
      if (p === '/realtime/v1/api/broadcast' && req.method === 'POST') {
        if (!apiKeyOf(req, query)) return noApiKey(res);
        let body;
        try {
          body = JSON.parse(await readBody(req));
        } catch (e) {
          return sendJson(res, 400, JSON.stringify({ message: 'Empty or invalid json' }));
        }
        if (!realtime.httpBroadcast(body)) {
          return sendJson(res, 400, JSON.stringify({ message: 'messages must be a list of {topic, event, payload}' }));
        }
        res.writeHead(202);
        res.end();
        return;
      }
      if (p.startsWith('/tiles/') && handleTile(req, res, p.slice('/tiles/'.length))) return;
      if (p.startsWith('/nominatim/') && nominatim.handle(req, res, p.slice('/nominatim/'.length), query)) return;
      notFound(res);
    } catch (e) {
      if (e && e.tooLarge) return sendJson(res, 413, JSON.stringify({ code: 'PGRST413', message: 'Payload Too Large', details: null, hint: null }));
      console.error('request error:', e);
      if (!res.headersSent) sendJson(res, 500, JSON.stringify({ code: 'PGRST000', message: String(e && e.message), details: null, hint: null }));
      else res.end();
    }
  });

  server.on('upgrade', (req, socket, head) => {
    const url = new URL(req.url, 'http://stand-in');
    if (url.pathname !== '/realtime/v1/websocket' || !apiKeyOf(req, url.searchParams)) {
      socket.end('HTTP/1.1 ' + (url.pathname === '/realtime/v1/websocket' ? '401 Unauthorized' : '404 Not Found') + '\r\nConnection: close\r\nContent-Length: 0\r\n\r\n');
      return;
    }
    realtime.handleUpgrade(req, socket, head);
  });

  server.listen(PORT, HOST, () => console.log(`stand-in server listening on http://${HOST}:${PORT}`));

  const shutdown = () => {
    server.close();
    for (const ws of realtime.wss.clients) ws.terminate();
    pool.end().finally(() => process.exit(0));
    setTimeout(() => process.exit(0), 2000).unref();
  };
  process.on('SIGTERM', shutdown);
  process.on('SIGINT', shutdown);
}

main().catch((e) => {
  console.error('stand-in server failed to start:', e.message);
  process.exit(1);
});
