// Stand-in for Supabase Realtime (test/dev only): Phoenix channels over a websocket with the JSON
// serializer (vsn 1.0.0) at /realtime/v1/websocket: phx_join / phx_leave / heartbeat /
// access_token, broadcast relayed to the topic's other members (and the sender when the join asked
// for self), presence track/untrack, and postgres_changes events for the writes this server makes.
// Also POST /realtime/v1/api/broadcast, which the client uses when it is not joined.
'use strict';

const { WebSocketServer } = require('ws');
const crypto = require('crypto');

let nextSubscriptionId = 1;

/** Parses a postgres_changes filter "column=op.value" (ops eq, neq, gt, gte, lt, lte, in). */
function parseChangeFilter(filter) {
  if (filter == null || filter === '') return null;
  const m = /^([^=]+)=(eq|neq|gt|gte|lt|lte|in)\.(.*)$/s.exec(filter);
  if (!m) return { invalid: true };
  const unescape = (v) => {
    let s = v.trim();
    if (s.length >= 2 && s.startsWith('"') && s.endsWith('"')) s = s.slice(1, -1);
    return s.replace(/\\(.)/g, '$1');
  };
  let value;
  if (m[2] === 'in') {
    let body = m[3].trim();
    if (body.startsWith('(') && body.endsWith(')')) body = body.slice(1, -1);
    value = [];
    let cur = '';
    let quoted = false;
    for (let i = 0; i < body.length; i++) {
      const ch = body[i];
      if (ch === '\\' && quoted && i + 1 < body.length) { cur += ch + body[++i]; continue; }
      if (ch === '"') quoted = !quoted;
      if (ch === ',' && !quoted) { value.push(unescape(cur)); cur = ''; } else cur += ch;
    }
    if (body.length) value.push(unescape(cur));
  } else {
    value = unescape(m[3]);
  }
  return { column: m[1].trim(), op: m[2], value };
}

function compare(recordValue, filterValue) {
  if (recordValue === null || recordValue === undefined) return null;
  const a = Number(recordValue);
  const b = Number(filterValue);
  if (typeof recordValue === 'number' && !Number.isNaN(b)) return a === b ? 0 : a < b ? -1 : 1;
  const s = typeof recordValue === 'object' ? JSON.stringify(recordValue) : String(recordValue);
  return s === filterValue ? 0 : s < filterValue ? -1 : 1;
}

function filterMatches(parsed, record) {
  if (!parsed) return true;
  if (!record || !(parsed.column in record)) return false;
  const v = record[parsed.column];
  if (parsed.op === 'in') return parsed.value.some((x) => compare(v, x) === 0);
  const c = compare(v, parsed.value);
  if (c === null) return false;
  switch (parsed.op) {
    case 'eq': return c === 0;
    case 'neq': return c !== 0;
    case 'gt': return c > 0;
    case 'gte': return c >= 0;
    case 'lt': return c < 0;
    case 'lte': return c <= 0;
    default: return false;
  }
}

class Realtime {
  constructor(schema) {
    this.schema = schema;
    this.wss = new WebSocketServer({ noServer: true });
    this.topics = new Map(); // topic -> Set<Connection>
    this.wss.on('connection', (ws) => this.onConnection(ws));
  }

  handleUpgrade(req, socket, head) {
    this.wss.handleUpgrade(req, socket, head, (ws) => this.wss.emit('connection', ws, req));
  }

  onConnection(ws) {
    // channels: topic -> { config, changes: [], presenceKey, presence }; queue: messages in order.
    const conn = { ws, channels: new Map(), queue: Promise.resolve() };
    ws.on('message', (data, isBinary) => {
      if (isBinary) return;
      let msg;
      try {
        msg = JSON.parse(data.toString('utf8'));
      } catch (e) {
        return;
      }
      if (!msg || typeof msg !== 'object' || typeof msg.topic !== 'string' || typeof msg.event !== 'string') return;
      conn.queue = conn.queue.then(() => this.onMessage(conn, msg)).catch((e) => console.error('realtime error:', e));
    });
    ws.on('close', () => {
      for (const topic of [...conn.channels.keys()]) this.leave(conn, topic);
    });
    ws.on('error', () => {});
  }

  send(conn, topic, event, payload, ref = null) {
    if (conn.ws.readyState !== conn.ws.OPEN) return;
    conn.ws.send(JSON.stringify({ topic, event, payload, ref }));
  }

  reply(conn, msg, status, response = {}) {
    this.send(conn, msg.topic, 'phx_reply', { status, response }, msg.ref === undefined ? null : msg.ref);
  }

  async onMessage(conn, msg) {
    const payload = msg.payload && typeof msg.payload === 'object' ? msg.payload : {};
    if (msg.topic === 'phoenix' && msg.event === 'heartbeat') {
      this.reply(conn, msg, 'ok');
      return;
    }
    if (msg.event === 'phx_join') {
      await this.join(conn, msg, payload);
      return;
    }
    const channel = conn.channels.get(msg.topic);
    if (!channel) {
      this.reply(conn, msg, 'error', { reason: 'unmatched topic' });
      return;
    }
    switch (msg.event) {
      case 'phx_leave':
        this.leave(conn, msg.topic);
        this.reply(conn, msg, 'ok');
        this.send(conn, msg.topic, 'phx_close', {}, msg.ref === undefined ? null : msg.ref);
        break;
      case 'access_token':
        // Tokens are not checked by the stand-in; the channel keeps going.
        break;
      case 'broadcast':
        this.relayBroadcast(msg.topic, payload, conn);
        if (channel.config.broadcast && channel.config.broadcast.ack) this.reply(conn, msg, 'ok');
        break;
      case 'presence':
        this.presence(conn, msg, channel, payload);
        break;
      default:
        this.reply(conn, msg, 'error', { reason: `unknown event ${msg.event}` });
    }
  }

  async join(conn, msg, payload) {
    const config = payload.config && typeof payload.config === 'object' ? payload.config : {};
    if (conn.channels.has(msg.topic)) this.leave(conn, msg.topic);
    const requested = Array.isArray(config.postgres_changes) ? config.postgres_changes : [];
    const accepted = [];
    const granted = [];
    const failed = [];
    for (const pc of requested) {
      const entry = {
        id: nextSubscriptionId++,
        event: pc.event || '*',
        schema: pc.schema || 'public',
        table: pc.table == null ? null : String(pc.table),
        filter: pc.filter == null ? null : String(pc.filter),
      };
      const reply = { event: entry.event, schema: entry.schema, id: entry.id };
      if (entry.table !== null) reply.table = entry.table;
      if (entry.filter !== null) reply.filter = entry.filter;
      granted.push(reply);
      entry.parsed = parseChangeFilter(entry.filter);
      const table = entry.table === null || entry.table === '*' ? true : await this.schema.table(entry.table);
      const ok = ['*', 'INSERT', 'UPDATE', 'DELETE'].includes(entry.event) && (entry.schema === 'public' || entry.schema === '*')
        && table && !(entry.parsed && entry.parsed.invalid)
        && !(entry.parsed && table !== true && !table.columnSet.has(entry.parsed.column));
      if (ok) accepted.push(entry);
      else failed.push(entry);
    }
    const presence = config.presence || {};
    const channel = {
      config,
      changes: accepted,
      presenceKey: presence.key ? String(presence.key) : crypto.randomUUID(),
      presence: null,
    };
    conn.channels.set(msg.topic, channel);
    let members = this.topics.get(msg.topic);
    if (!members) this.topics.set(msg.topic, (members = new Set()));
    members.add(conn);

    this.reply(conn, msg, 'ok', { postgres_changes: granted });
    const subTopic = msg.topic.replace(/^realtime:/i, '');
    if (accepted.length) {
      this.send(conn, msg.topic, 'system', {
        channel: subTopic, extension: 'postgres_changes', message: 'Subscribed to PostgreSQL', status: 'ok',
      });
    }
    for (const f of failed) {
      this.send(conn, msg.topic, 'system', {
        channel: subTopic,
        extension: 'postgres_changes',
        message: `Unable to subscribe to changes with given parameters. Please check Realtime is enabled for the given connect parameters: [event: ${f.event}, schema: ${f.schema}, table: ${f.table}, filters: ${f.filter ? `[${f.filter}]` : '[]'}]`,
        status: 'error',
      });
    }
    if (presence.enabled) this.send(conn, msg.topic, 'presence_state', this.presenceState(msg.topic));
  }

  leave(conn, topic) {
    const channel = conn.channels.get(topic);
    if (!channel) return;
    conn.channels.delete(topic);
    const members = this.topics.get(topic);
    if (members) {
      members.delete(conn);
      if (members.size === 0) this.topics.delete(topic);
    }
    if (channel.presence) this.presenceDiff(topic, {}, { [channel.presenceKey]: { metas: [channel.presence] } });
  }

  relayBroadcast(topic, payload, sender) {
    const members = this.topics.get(topic);
    if (!members) return;
    const out = {
      type: 'broadcast',
      event: payload.event === undefined ? '' : payload.event,
      payload: payload.payload && typeof payload.payload === 'object' ? payload.payload : {},
    };
    for (const member of members) {
      if (member === sender) {
        const ch = member.channels.get(topic);
        if (!(ch && ch.config.broadcast && ch.config.broadcast.self)) continue;
      }
      this.send(member, topic, 'broadcast', out);
    }
  }

  presence(conn, msg, channel, payload) {
    if (payload.event === 'track') {
      const meta = { ...(payload.payload && typeof payload.payload === 'object' ? payload.payload : {}), phx_ref: crypto.randomBytes(8).toString('base64url') };
      const leaves = channel.presence ? { [channel.presenceKey]: { metas: [channel.presence] } } : {};
      channel.presence = meta;
      this.reply(conn, msg, 'ok');
      this.presenceDiff(msg.topic, { [channel.presenceKey]: { metas: [meta] } }, leaves);
    } else if (payload.event === 'untrack') {
      const old = channel.presence;
      channel.presence = null;
      this.reply(conn, msg, 'ok');
      if (old) this.presenceDiff(msg.topic, {}, { [channel.presenceKey]: { metas: [old] } });
    } else {
      this.reply(conn, msg, 'error', { reason: 'unknown presence event' });
    }
  }

  presenceState(topic) {
    const state = {};
    for (const member of this.topics.get(topic) || []) {
      const ch = member.channels.get(topic);
      if (ch && ch.presence) {
        (state[ch.presenceKey] = state[ch.presenceKey] || { metas: [] }).metas.push(ch.presence);
      }
    }
    return state;
  }

  presenceDiff(topic, joins, leaves) {
    for (const member of this.topics.get(topic) || []) {
      const ch = member.channels.get(topic);
      if (ch && ch.config.presence && ch.config.presence.enabled) {
        this.send(member, topic, 'presence_diff', { joins, leaves });
      }
    }
  }

  /** events: [{ type, table (schema cache entry), record?, old_record? }] from one committed write. */
  publishChanges(events) {
    const commitTimestamp = new Date().toISOString();
    for (const ev of events) {
      const data = {
        schema: 'public',
        table: ev.table.name,
        commit_timestamp: commitTimestamp,
        type: ev.type,
        columns: ev.table.columns.map((c) => ({ name: c.name, type: c.type })),
        errors: null,
      };
      if (ev.record) data.record = ev.record;
      if (ev.old_record) data.old_record = ev.old_record;
      const subject = ev.type === 'DELETE' ? ev.old_record : ev.record;
      for (const [topic, members] of this.topics) {
        for (const member of members) {
          const ch = member.channels.get(topic);
          if (!ch) continue;
          const ids = ch.changes
            .filter((s) => (s.event === '*' || s.event === ev.type)
              && (s.table === null || s.table === '*' || s.table === ev.table.name)
              && filterMatches(s.parsed, subject))
            .map((s) => s.id);
          if (ids.length) this.send(member, topic, 'postgres_changes', { ids, data });
        }
      }
    }
  }

  /** POST /realtime/v1/api/broadcast: { messages: [{ topic, event, payload, private }] }. */
  httpBroadcast(body) {
    const messages = body && Array.isArray(body.messages) ? body.messages : null;
    if (!messages) return false;
    for (const m of messages) {
      if (!m || typeof m.topic !== 'string') return false;
    }
    for (const m of messages) {
      const topic = m.topic.startsWith('realtime:') ? m.topic : `realtime:${m.topic}`;
      this.relayBroadcast(topic, { event: m.event, payload: m.payload }, null);
    }
    return true;
  }
}

module.exports = { Realtime, parseChangeFilter, filterMatches };
