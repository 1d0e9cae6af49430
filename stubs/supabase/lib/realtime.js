// Stand-in for Supabase Realtime (test/dev only): Phoenix channels over a websocket with the JSON
// serializer (vsn 1.0.0) at /realtime/v1/websocket: phx_join / phx_leave / heartbeat, broadcast
// relayed to the topic's other members, and postgres_changes events (filtered by column=eq.value)
// for the writes this server makes. Also POST /realtime/v1/api/broadcast, which the client uses
// while joining.
'use strict';

const { WebSocketServer } = require('ws');

let nextSubscriptionId = 1;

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
    // channels: topic -> { changes: [] }; queue: messages in order.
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
    if (msg.event === 'phx_leave') {
      this.leave(conn, msg.topic);
      this.reply(conn, msg, 'ok');
      return;
    }
    if (!conn.channels.has(msg.topic)) {
      this.reply(conn, msg, 'error', { reason: 'unmatched topic' });
      return;
    }
    if (msg.event === 'broadcast') this.relayBroadcast(msg.topic, payload, conn);
    else this.reply(conn, msg, 'error', { reason: `unknown event ${msg.event}` });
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
        table: String(pc.table),
        filter: pc.filter == null ? null : String(pc.filter),
      };
      const reply = { event: entry.event, schema: entry.schema, id: entry.id, table: entry.table };
      if (entry.filter !== null) reply.filter = entry.filter;
      granted.push(reply);
      const eq = /^([^=]+)=eq\.(.*)$/s.exec(entry.filter); // the filter column=eq.value
      if (eq) entry.eq = { column: eq[1].trim(), value: eq[2] };
      const table = await this.schema.table(entry.table);
      const ok = ['*', 'INSERT', 'UPDATE', 'DELETE'].includes(entry.event) && entry.schema === 'public'
        && table && (entry.filter === null || (eq && table.columnSet.has(entry.eq.column)));
      if (ok) accepted.push(entry);
      else failed.push(entry);
    }
    conn.channels.set(msg.topic, { changes: accepted });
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
  }

  leave(conn, topic) {
    if (!conn.channels.delete(topic)) return;
    const members = this.topics.get(topic);
    if (members) {
      members.delete(conn);
      if (members.size === 0) this.topics.delete(topic);
    }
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
      if (member !== sender) this.send(member, topic, 'broadcast', out);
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
              && s.table === ev.table.name
              && (!s.eq || String(subject[s.eq.column]) === s.eq.value))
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

module.exports = { Realtime };
