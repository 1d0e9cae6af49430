// Stand-in for the Nominatim address search (test/dev only): GET /nominatim/search?q=...&format=json
// searches the address list in data/addresses.tsv and answers Nominatim's JSON array
// ([{place_id, lat, lon, display_name}], coordinates as strings) for the entries whose street
// (with house number when the query has one) and postcode match the query, and its city when given.
'use strict';

const fs = require('fs');
const path = require('path');

const DATA_FILE = path.join(__dirname, '..', 'data', 'addresses.tsv');

function normalize(s) {
  return String(s || '')
    .toLowerCase()
    .replace(/ß/g, 'ss')
    .replace(/ä/g, 'ae')
    .replace(/ö/g, 'oe')
    .replace(/ü/g, 'ue')
    .normalize('NFD')
    .replace(/[\u0300-\u036f]/g, '')
    .replace(/strasse\b|str\./g, 'str')
    .replace(/[^a-z0-9]+/g, ' ')
    .trim();
}

function loadAddresses(file = DATA_FILE) {
  const entries = [];
  for (const line of fs.readFileSync(file, 'utf8').split('\n')) {
    if (!line.trim() || line.startsWith('#')) continue;
    const [name, street, housenumber, postcode, city, countryCode, lat, lon] = line.split('\t');
    entries.push({ name, street, housenumber, postcode, city, countryCode, lat, lon });
  }
  return entries;
}

/** "Street 1, 10117, Berlin, Deutschland" -> { street, postcode, city }. */
function parseQuery(q) {
  const segments = String(q || '').split(',').map((s) => s.trim()).filter(Boolean)
    .filter((s) => normalize(s) !== 'deutschland');
  const postcodeAt = segments.findIndex((s) => /^\d{5}$/.test(s));
  if (postcodeAt < 0) return {};
  const street = postcodeAt > 0 ? segments[0] : null;
  return { street, postcode: segments[postcodeAt], city: segments.slice(postcodeAt + 1).join(' ') || null };
}

function cityMatches(queryCity, entryCity) {
  const q = normalize(queryCity);
  const e = normalize(entryCity);
  return q === e || e.startsWith(q + ' ') || q.startsWith(e + ' ');
}

function streetMatches(queryStreet, entry) {
  const q = normalize(queryStreet);
  const street = normalize(entry.street);
  const number = normalize(entry.housenumber);
  if (q === street) return true; // no house number asked
  return number !== '' && (q === `${street} ${number}` || q === `${number} ${street}`);
}

function displayName(e) {
  return [e.name, e.housenumber, e.street, e.city, e.postcode, 'Deutschland'].filter(Boolean).join(', ');
}

function search(entries, params) {
  const { street, postcode, city } = parseQuery(params.q);
  if (!street || !postcode) return [];
  const countries = params.countrycodes
    ? params.countrycodes.toLowerCase().split(',').map((c) => c.trim()).filter(Boolean)
    : null;
  const out = [];
  entries.forEach((e, i) => {
    if (countries && !countries.includes(e.countryCode)) return;
    if (e.postcode !== postcode) return;
    if (!streetMatches(street, e)) return;
    if (city && !cityMatches(city, e.city)) return;
    out.push({ place_id: i + 1, lat: e.lat, lon: e.lon, display_name: displayName(e) });
  });
  return out.slice(0, params.limit);
}

class Nominatim {
  constructor(file) {
    this.entries = loadAddresses(file);
  }

  /** path is what follows /nominatim/; returns true when it answered. */
  handle(req, res, pathRest, query) {
    if (pathRest !== 'search' || req.method !== 'GET') return false;
    const rawLimit = Number(query.get('limit') || 10);
    const limit = Number.isFinite(rawLimit) ? Math.min(Math.max(Math.trunc(rawLimit), 1), 40) : 10;
    const result = search(this.entries, { q: query.get('q'), countrycodes: query.get('countrycodes'), limit });
    res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(result));
    return true;
  }
}

module.exports = { Nominatim };
