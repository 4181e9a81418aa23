// Stand-in for the Reviewer web API that the companion app talks to (net/ApiClient.kt, rooted at
// <server>/api). Data lives in memory, loaded at start from seed.json beside this file. Question and
// slide generation and the mail service inside it are plain stand-ins: items are built from the
// sentences of the chosen files, and "e-mailed" answer-key codes are printed on stdout.
// Usage: node server.js [--port N] [--no-update] [--mandatory-update] [--apk FILE]
'use strict';
const http = require('node:http');
const crypto = require('node:crypto');
const fs = require('node:fs');
const path = require('node:path');
const zlib = require('node:zlib');
const PDFDocument = require('pdfkit');
const PptxGenJS = require('pptxgenjs');

const args = process.argv.slice(2);
const argValue = (name) => (args.includes(name) ? args[args.indexOf(name) + 1] : undefined);
const PORT = Number(argValue('--port') || 8080);
const db = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));

// --- helpers

class HttpError extends Error {
  constructor(status, message, errors) { super(message); this.status = status; this.errors = errors; }
}
const fail = (status, message, errors) => { throw new HttpError(status, message, errors); };
const invalid = (field, message) => fail(422, message, { [field]: [message] });
const find = (list, id) => list.find((x) => x.id === Number(id));
const now = () => new Date().toISOString();
const norm = (s) => String(s ?? '').trim().replace(/\s+/g, ' ').toLowerCase();
const plural = (n, word) => `${n} ${word}${n === 1 ? '' : 's'}`;
const extOf = (name) => (/\.([^.]+)$/.exec(name || '')?.[1] || '').toLowerCase();
const sha256 = (buf) => crypto.createHash('sha256').update(buf).digest('hex');
const reply = (status, body, type) => ({ raw: true, status, body, type });
const PPTX = 'application/vnd.openxmlformats-officedocument.presentationml.presentation';

const TYPES = {
  true_false: ['True or False', 'Write True if the statement is correct, otherwise False.', true],
  multiple_choice: ['Multiple Choice', 'Choose the best answer.', true],
  word_bank: ['Word Bank', 'Complete each statement with a term from the word bank.', true],
  identification: ['Identification', 'Write the term that completes the statement.', true],
  enumeration: ['Enumeration', 'List the items asked for.', false],
  problem_solving: ['Problem Solving', 'Solve and show your work.', false],
  essay: ['Essay', 'Answer in a few complete sentences.', false],
};

// --- data preparation

const tokens = new Map(); // token -> user id
const avatars = new Map(); // file name -> { bytes, type }
const answerKeys = new Map(); // `${reviewerId}:${userId}` -> { code, verified }
const generations = []; // { user_id, at } per reviewer or deck made
for (const f of db.files) f.size_bytes ??= Buffer.byteLength(f.text);
for (const l of db.lessons) l.borrowed_file_ids ??= [];
for (const u of db.users) u.avatar ??= null;
const counters = {}; // ids are never reused after a deletion
const nextId = (name) => ++counters[name];
for (const [name, list] of Object.entries({ lessons: db.lessons, files: db.files, reviewers: db.reviewers, slide_decks: db.slide_decks,
  attempts: db.attempts, questions: db.reviewers.flatMap((r) => r.questions), slides: db.slide_decks.flatMap((d) => d.slides) })) {
  counters[name] = Math.max(0, ...list.map((x) => x.id));
}
let nextAnswerId = 1;
for (const a of db.attempts) {
  const selfAssessed = a.self_assessed || {};
  a.answers = grade(find(db.reviewers, a.reviewer_id), a.answers);
  for (const ans of a.answers) if (ans.question_id in selfAssessed) selfAssess(ans, selfAssessed[ans.question_id]);
  delete a.self_assessed;
}

const release = { ...db.release };
if (args.includes('--no-update')) release.available = false;
if (args.includes('--mandatory-update')) release.mandatory = true;
// The served "APK": a given file, or deterministic filler bytes (not installable) standing in for one.
release.bytes = argValue('--apk')
  ? fs.readFileSync(argValue('--apk'))
  : Buffer.concat(Array.from({ length: 8192 }, (_, i) => crypto.createHash('sha256').update(`${release.version_name}:${i}`).digest()));
release.file = `/downloads/reviewer-companion-${release.version_name}.apk`;

// --- serializers

const userJson = (u, ctx) => ({
  id: u.id, name: u.name, email: u.email, is_admin: !!u.is_admin, is_student: !!u.is_student, school_id: u.school_id,
  avatar_url: u.avatar ? `${ctx.origin}/storage/avatars/${u.avatar}` : null,
});
const ref = (list, id) => { const x = find(list, id); return x ? { id: x.id, name: x.name } : null; };
const canSee = (u, l) => !l.is_private || l.user_id === u.id;
const canEdit = (u, l) => !!u.is_admin || l.user_id === u.id;
const ownFiles = (l) => db.files.filter((f) => f.lesson_id === l.id);
const materialsOf = (l) => [...ownFiles(l), ...l.borrowed_file_ids.map((id) => find(db.files, id)).filter(Boolean)];
const lessonAttempts = (l) => db.attempts.filter((a) => find(db.reviewers, a.reviewer_id)?.lesson_id === l.id);
const touch = (l) => { l.updated_at = now(); };

function lessonJson(l, u) {
  const attempts = lessonAttempts(l).length;
  return {
    id: l.id, title: l.title, notes: l.notes, icon: l.icon, icon_url: null,
    term: ref(db.terms, l.term_id), grade_level: ref(db.grade_levels, l.grade_level_id), subject: ref(db.subjects, l.subject_id),
    is_pinned: !!l.is_pinned, is_private: !!l.is_private, can_edit: canEdit(u, l),
    user_id: l.user_id, created_by: find(db.users, l.user_id)?.name ?? null,
    was_used: attempts > 0, attempt_count: attempts,
    file_count: materialsOf(l).length,
    reviewer_count: db.reviewers.filter((r) => r.lesson_id === l.id).length,
    slide_deck_count: db.slide_decks.filter((d) => d.lesson_id === l.id).length,
    created_at: l.created_at, updated_at: l.updated_at,
  };
}
const fileJson = (f, l) => {
  const borrowed = f.lesson_id !== l.id ? find(db.lessons, f.lesson_id) : null;
  return { id: f.id, title: f.title, mime_type: f.mime_type, size_bytes: f.size_bytes, borrowed_from: borrowed ? { id: borrowed.id, title: borrowed.title } : null };
};
const summaryJson = (x, countKey, count) => ({
  id: x.id, title: x.title, icon_url: null, grade_level: find(db.grade_levels, x.grade_level_id)?.name ?? null,
  [countKey]: count, created_by: find(db.users, x.user_id)?.name ?? null, created_at: x.created_at,
});
const reviewerSummary = (r) => summaryJson(r, 'question_count', r.questions.length);
const deckSummary = (d) => summaryJson(d, 'slide_count', d.slides.length);
const questionJson = (q, i) => ({
  id: q.id, position: i + 1, type: q.type, type_label: TYPES[q.type]?.[0] ?? q.type, instructions: TYPES[q.type]?.[1] ?? '',
  auto_gradable: !!TYPES[q.type]?.[2], preformatted: !!q.preformatted, question_text: q.question_text,
  choices: q.choices || (q.type === 'true_false' ? ['True', 'False'] : []), diagram_svg: q.diagram_svg ?? null, max_points: q.max_points || 1,
});

function attemptJson(a) {
  const r = find(db.reviewers, a.reviewer_id), l = find(db.lessons, r.lesson_id);
  const score = a.answers.reduce((s, x) => s + x.points_earned, 0), total = a.answers.reduce((s, x) => s + x.max_points, 0);
  return {
    id: a.id, reviewer_id: r.id, reviewer_title: r.title, lesson_id: l.id, lesson_title: l.title,
    subject_name: find(db.subjects, l.subject_id)?.name ?? null, score, total,
    percentage: total ? Math.round((score / total) * 1000) / 10 : 0, taken_at: a.taken_at,
    answers: a.answers.map((x) => {
      const i = r.questions.findIndex((q) => q.id === x.question_id), q = r.questions[i];
      return { ...questionJson(q, i), id: x.id, question_id: q.id, given_answer: x.given_answer, correct_answer: q.correct_answer,
        explanation: q.explanation ?? null, is_correct: x.is_correct, points_earned: x.points_earned, max_points: x.max_points, self_assessed: x.self_assessed };
    }),
  };
}

// --- grading

function grade(r, given) {
  return r.questions.map((q) => {
    const answer = String(given?.[q.id] ?? ''), max = q.max_points || 1;
    const auto = TYPES[q.type]?.[2], right = auto ? norm(answer) === norm(q.correct_answer) : null;
    return { id: nextAnswerId++, question_id: q.id, given_answer: answer, is_correct: right, points_earned: right ? max : 0, max_points: max, self_assessed: false };
  });
}
function selfAssess(ans, gotItRight) {
  ans.is_correct = !!gotItRight;
  ans.points_earned = gotItRight ? ans.max_points : 0;
  ans.self_assessed = true;
}

// --- generation stand-in

const STOP = new Set(('the a an and or but of to in on for with from that this these those is are was were be been being it its as by at ' +
  'which who what when where why how into than then also can will would should could may might not no such their there they them ' +
  'he she his her our your you we one two three other another some many much more most each every once over very often always ' +
  'through during about after before under between while only just').split(' '));
const sentencesOf = (text) => text.replace(/^#+ .*$/gm, '').replace(/\s+/g, ' ').split(/(?<=[.!?])\s+/)
  .map((s) => s.trim()).filter((s) => /[.!?]$/.test(s) && s.split(' ').length >= 5);
const keywordsOf = (s) => [...new Set(s.match(/[A-Za-z][A-Za-z-]{3,}/g) || [])]
  .filter((w) => !STOP.has(w.toLowerCase())).sort((a, b) => b.length - a.length);
const blank = (s, w) => s.replace(new RegExp(`\\b${w}\\b`), '_____');
const shuffle = (list, seed) => [...list].sort((a, b) => sha256(seed + a).localeCompare(sha256(seed + b)));

function sourceSentences(files) {
  const out = files.flatMap((f) => sentencesOf(f.text || ''));
  if (!out.length) fail(422, 'The chosen files have no readable sentences to work from.');
  return out;
}

function makeQuestions(sentences, counts, spread) {
  const total = Object.values(counts).reduce((s, n) => s + n, 0);
  const pool = [...new Set(sentences.flatMap((s) => keywordsOf(s).slice(0, 2)))];
  const questions = [];
  let k = 0;
  for (const [type, count] of Object.entries(counts)) {
    for (let n = 0; n < count; n++, k++) {
      const index = spread ? Math.floor((k * sentences.length) / total) : k;
      const s = sentences[index % sentences.length], kws = keywordsOf(s);
      const word = kws[Math.floor(k / sentences.length) % Math.max(kws.length, 1)];
      const others = shuffle(pool.filter((w) => norm(w) !== norm(word)), s);
      const q = { type, explanation: `From the material: "${s}"` };
      if (type === 'true_false' || !word) {
        const capital = (w) => /^[A-Z]/.test(w), swap = others.find((w) => capital(w) === capital(word)) || others[0];
        const negated = s.replace(/\b(is|are|was|were|can|will)\b/, '$1 not');
        const altered = k % 2 === 0 ? s : negated !== s ? negated : word && others.length ? s.replace(new RegExp(`\\b${word}\\b`), swap) : s;
        Object.assign(q, { type: 'true_false', question_text: altered, correct_answer: altered === s ? 'True' : 'False' });
      } else if (['multiple_choice', 'word_bank', 'identification'].includes(type)) {
        Object.assign(q, { question_text: blank(s, word), correct_answer: word });
        if (type === 'multiple_choice') q.choices = shuffle([word, ...others.slice(0, 3)], `${s}#${k}`);
      } else if (type === 'enumeration') {
        Object.assign(q, { question_text: `List the key terms in this statement: "${s}"`, correct_answer: kws.slice(0, 3).join(', '), max_points: Math.min(3, kws.length) });
      } else {
        const prompt = type === 'essay' ? 'In your own words, explain' : 'Work out and explain step by step';
        Object.assign(q, { question_text: `${prompt}: "${s}"`, correct_answer: s, max_points: 5, explanation: 'Compare your answer with the statement from the material.' });
      }
      questions.push(q);
    }
  }
  const bank = [...new Set(questions.filter((q) => q.type === 'word_bank').map((q) => q.correct_answer))].sort();
  for (const q of questions) if (q.type === 'word_bank') q.choices = bank;
  return questions;
}

function makeSlides(sentences, count, spread) {
  const used = spread ? sentences : sentences.slice(0, count * 3);
  const n = Math.min(count, used.length), per = Math.ceil(used.length / n), slides = [];
  for (let i = 0; i < n; i++) {
    const chunk = used.slice(i * per, i * per + Math.min(per, 4));
    if (!chunk.length) break;
    const words = chunk.flatMap(keywordsOf), tally = (w) => words.filter((x) => norm(x) === norm(w)).length;
    const head = words.sort((a, b) => tally(b) - tally(a) || b.length - a.length)[0] || `Part ${i + 1}`;
    slides.push({ title: head[0].toUpperCase() + head.slice(1), bullets: chunk, notes: chunk.length < per ? `${per - chunk.length} more statements in the material.` : null });
  }
  return slides;
}

// --- uploads

function multipart(buf, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(contentType || '');
  if (!m) fail(422, 'Send the files as multipart/form-data.');
  const sep = Buffer.from(`--${m[1] || m[2]}`), parts = [];
  for (let i = buf.indexOf(sep); i >= 0;) {
    const start = i + sep.length, next = buf.indexOf(sep, start);
    if (next < 0 || buf.toString('latin1', start, start + 2) === '--') break;
    const part = buf.subarray(start + 2, next - 2), h = part.indexOf('\r\n\r\n'), head = part.toString('utf8', 0, h);
    parts.push({ name: /[; ]name="([^"]*)"/.exec(head)?.[1], filename: /filename="([^"]*)"/.exec(head)?.[1], data: part.subarray(h + 4) });
    i = next;
  }
  return parts;
}

// Reads one entry of a ZIP archive (a .docx) through its central directory.
function unzip(buf, wanted) {
  const end = buf.lastIndexOf(Buffer.from([0x50, 0x4b, 0x05, 0x06]));
  if (end < 0) return null;
  for (let i = buf.readUInt32LE(end + 16), n = buf.readUInt16LE(end + 10); n-- > 0;) {
    const method = buf.readUInt16LE(i + 10), size = buf.readUInt32LE(i + 20), nameLen = buf.readUInt16LE(i + 28);
    const name = buf.toString('utf8', i + 46, i + 46 + nameLen), local = buf.readUInt32LE(i + 42);
    if (name === wanted) {
      const data = buf.subarray(local + 30 + buf.readUInt16LE(local + 26) + buf.readUInt16LE(local + 28)).subarray(0, size);
      return method === 8 ? zlib.inflateRawSync(data) : data;
    }
    i += 46 + nameLen + buf.readUInt16LE(i + 30) + buf.readUInt16LE(i + 32);
  }
  return null;
}

function textOf(name, data) {
  if (extOf(name) !== 'docx') return data.toString('utf8');
  try {
    const xml = unzip(data, 'word/document.xml')?.toString('utf8') || '';
    return xml.replace(/<\/w:p>/g, '\n').replace(/<[^>]+>/g, '').replace(/&lt;/g, '<').replace(/&gt;/g, '>')
      .replace(/&quot;/g, '"').replace(/&apos;/g, "'").replace(/&amp;/g, '&');
  } catch { return ''; }
}

const MIME = { txt: 'text/plain', md: 'text/markdown', docx: 'application/vnd.openxmlformats-officedocument.wordprocessingml.document' };
const imageType = (b) => (b[0] === 0xff && b[1] === 0xd8 ? 'image/jpeg' : b.toString('latin1', 1, 4) === 'PNG' ? 'image/png'
  : b.toString('latin1', 8, 12) === 'WEBP' ? 'image/webp' : b.toString('latin1', 0, 3) === 'GIF' ? 'image/gif' : null);

// --- limits

function limitsFor(u) {
  const today = now().slice(0, 10);
  const used = generations.filter((g) => g.user_id === u.id && g.at.slice(0, 10) === today).length;
  const unlimited = u.daily_limit == null;
  return {
    ...db.limits, daily_limit: unlimited ? 0 : u.daily_limit, daily_used: used,
    daily_remaining: unlimited ? null : Math.max(0, u.daily_limit - used),
    can_auto_generate: !!u.can_auto_generate, can_use_comprehensive: !!u.can_use_comprehensive, has_unlimited_generations: unlimited,
  };
}

function checkGeneration(u, l, body) {
  const limits = limitsFor(u), ids = Array.isArray(body.file_ids) ? body.file_ids.map(Number) : [];
  if (!ids.length) invalid('file_ids', 'Choose at least one file.');
  if (ids.length > limits.max_files) invalid('file_ids', `Choose at most ${plural(limits.max_files, 'file')}.`);
  const files = ids.map((id) => materialsOf(l).find((f) => f.id === id) || invalid('file_ids', `File ${id} is not among this lesson's materials.`));
  if (body.comprehensive && !limits.can_use_comprehensive) fail(403, 'Your account cannot use comprehensive mode.');
  if (limits.daily_remaining === 0) fail(429, `You have used all ${plural(limits.daily_limit, 'generation')} for today. Try again tomorrow.`);
  return { limits, files };
}

function record(u, list, item) {
  list.push(item);
  generations.push({ user_id: u.id, at: item.created_at });
  touch(find(db.lessons, item.lesson_id));
  return reply(201, list === db.reviewers ? { message: 'Reviewer created.', ...reviewerSummary(item) } : { message: 'Slide deck created.', ...deckSummary(item) });
}

// --- documents

function reviewerPdf(r) {
  const l = find(db.lessons, r.lesson_id);
  const doc = new PDFDocument({ margin: 54, info: { Title: r.title } }), chunks = [];
  doc.on('data', (c) => chunks.push(c));
  const done = new Promise((resolve) => doc.on('end', () => resolve(Buffer.concat(chunks))));
  doc.font('Helvetica-Bold').fontSize(18).text(r.title);
  doc.font('Helvetica').fontSize(10).fillColor('#555')
    .text(`${l.title} · ${find(db.subjects, l.subject_id)?.name ?? ''} · ${plural(r.questions.length, 'question')}`).moveDown();
  let section = null;
  r.questions.forEach((q, i) => {
    const [label, instructions, auto] = TYPES[q.type] || [q.type, '', false];
    if (q.type !== section) {
      section = q.type;
      doc.moveDown(0.5).font('Helvetica-Bold').fontSize(13).fillColor('black').text(label);
      doc.font('Helvetica-Oblique').fontSize(9).fillColor('#555').text(instructions);
      if (q.type === 'word_bank') doc.font('Helvetica').text(`Word bank: ${(q.choices || []).join('   ')}`);
      doc.moveDown(0.3);
    }
    doc.font(q.preformatted ? 'Courier' : 'Helvetica').fontSize(11).fillColor('black').text(`${i + 1}. ${q.question_text}`);
    doc.font('Helvetica');
    if (q.diagram_svg) doc.fontSize(9).fillColor('#555').text('(Diagram shown in the app.)').fillColor('black');
    if (q.type === 'multiple_choice') (q.choices || []).forEach((c, j) => doc.fontSize(11).text(`${String.fromCharCode(97 + j)}. ${c}`, { indent: 18 }));
    if (q.type === 'true_false') doc.fontSize(11).text('True / False', { indent: 18 });
    doc.fontSize(10).fillColor('#555').text(auto ? 'Answer: ____________________' : `(${plural(q.max_points || 1, 'point')})\n\n\n`, { indent: 18 }).moveDown(0.6);
  });
  doc.end();
  return done;
}

function deckPptx(d) {
  const pres = new PptxGenJS();
  pres.title = d.title;
  const cover = pres.addSlide();
  cover.addText(d.title, { x: 0.5, y: 1.8, w: 9, h: 1, fontSize: 34, bold: true, color: '1F3864' });
  if (d.summary) cover.addText(d.summary, { x: 0.5, y: 2.9, w: 9, h: 0.8, fontSize: 18, color: '555555' });
  for (const s of d.slides) {
    const slide = pres.addSlide();
    slide.addText(s.title, { x: 0.5, y: 0.3, w: 9, h: 0.8, fontSize: 28, bold: true, color: '1F3864' });
    slide.addText(s.bullets.map((b) => ({ text: b, options: { bullet: true, breakLine: true } })), { x: 0.5, y: 1.3, w: 9, h: 3.9, fontSize: 18, valign: 'top' });
    if (s.notes) slide.addNotes(s.notes);
  }
  return pres.write({ outputType: 'nodebuffer' });
}

// --- routes

const routes = [];
const on = (method, pattern, fn, open = false) =>
  routes.push({ method, re: new RegExp(`^${pattern.replace(/:(\w+)/g, '(?<$1>\\d+)')}$`), fn, open });

function lessonFor(u, id, edit) {
  const l = find(db.lessons, id);
  if (!l || !canSee(u, l)) fail(404, 'Lesson not found.');
  if (edit && !canEdit(u, l)) fail(403, 'Only the owner of this lesson can change it.');
  return l;
}
function reviewerFor(u, id) {
  const r = find(db.reviewers, id);
  if (!r) fail(404, 'Reviewer not found.');
  return [r, lessonFor(u, r.lesson_id)];
}
function deckFor(u, id) {
  const d = find(db.slide_decks, id);
  if (!d) fail(404, 'Slide deck not found.');
  return [d, lessonFor(u, d.lesson_id)];
}
function teacherKey(u, id) {
  if (u.is_student) fail(403, 'Only teachers can view answer keys.');
  return [reviewerFor(u, id)[0], `${id}:${u.id}`];
}
function removeWhere(list, test) {
  for (let i = list.length - 1; i >= 0; i--) if (test(list[i])) list.splice(i, 1);
}
const removeReviewer = (r) => { removeWhere(db.attempts, (a) => a.reviewer_id === r.id); removeWhere(db.reviewers, (x) => x === r); };
function removeFile(f) {
  for (const l of db.lessons) l.borrowed_file_ids = l.borrowed_file_ids.filter((id) => id !== f.id);
  removeWhere(db.files, (x) => x === f);
}

// Auth and profile
on('POST', '/login', ({ body, ctx }) => {
  if (!body.email) invalid('email', 'The email field is required.');
  if (!body.password) invalid('password', 'The password field is required.');
  const u = db.users.find((x) => norm(x.email) === norm(body.email) && x.password === body.password);
  if (!u) invalid('email', 'These credentials do not match our records.');
  const token = `${u.id}|${crypto.randomBytes(20).toString('hex')}`;
  tokens.set(token, u.id);
  return { token, user: userJson(u, ctx) };
}, true);
on('GET', '', ({ u, ctx }) => ({ user: userJson(u, ctx) }));
on('POST', '/logout', ({ ctx }) => { tokens.delete(ctx.token); return { message: 'Logged out.' }; });
on('PATCH', '/profile', ({ u, body, ctx }) => {
  const name = String(body.name ?? '').trim();
  if (!name) invalid('name', 'The name field is required.');
  if (name.length > 255) invalid('name', 'The name may not be longer than 255 characters.');
  u.name = name;
  return userJson(u, ctx);
});
on('PUT', '/profile/password', ({ u, body }) => {
  if (body.current_password !== u.password) invalid('current_password', 'The current password is incorrect.');
  const pw = String(body.password ?? '');
  if (pw.length < 8) invalid('password', 'The password must be at least 8 characters.');
  if (pw !== body.password_confirmation) invalid('password', 'The password confirmation does not match.');
  u.password = pw;
  return { message: 'Password updated.' };
});
on('POST', '/profile/avatar', ({ u, ctx }) => {
  const file = multipart(ctx.raw, ctx.req.headers['content-type']).find((p) => p.name === 'avatar' && p.filename !== undefined);
  if (!file || !file.data.length) invalid('avatar', 'Choose an image.');
  const type = imageType(file.data);
  if (!type) invalid('avatar', 'The avatar must be a JPEG, PNG, WebP or GIF image.');
  if (file.data.length > 2 * 1024 * 1024) invalid('avatar', 'The avatar may not be larger than 2048 KB.');
  if (u.avatar) avatars.delete(u.avatar);
  u.avatar = `${u.id}-${crypto.randomBytes(6).toString('hex')}.${type.split('/')[1].replace('jpeg', 'jpg')}`;
  avatars.set(u.avatar, { bytes: Buffer.from(file.data), type });
  return userJson(u, ctx);
});
on('DELETE', '/profile/avatar', ({ u, ctx }) => {
  if (u.avatar) avatars.delete(u.avatar);
  u.avatar = null;
  return userJson(u, ctx);
});
on('GET', '/app/latest', ({ ctx }) => (release.available ? {
  available: true, version_code: release.version_code, version_name: release.version_name, notes: release.notes ?? null,
  size_bytes: release.bytes.length, sha256: sha256(release.bytes), mandatory: !!release.mandatory, download_url: ctx.origin + release.file,
} : { available: false }), true);

// Reference data
on('GET', '/schools', ({ u }) => db.schools.filter((s) => s.id === u.school_id));
on('GET', '/subjects', () => db.subjects.map((s) => ({ icon_url: null, ...s })));
on('GET', '/terms', () => db.terms);
on('GET', '/academic-grade-levels', () => db.grade_levels);
on('GET', '/generation-limits', ({ u }) => limitsFor(u));

// Lessons
on('GET', '/lessons/pinned', ({ u }) => db.lessons.filter((l) => l.is_pinned && canSee(u, l)).map((l) => lessonJson(l, u)));
on('GET', '/subjects/:id/lessons', ({ u, p, ctx }) => {
  if (!find(db.subjects, p.id)) fail(404, 'Subject not found.');
  const term = ctx.query.get('term_id') || 'current', current = db.terms.find((t) => t.is_current)?.id;
  return db.lessons.filter((l) => l.subject_id === Number(p.id) && canSee(u, l)
    && (term === 'all' || l.term_id === (term === 'current' ? current : Number(term))))
    .sort((a, b) => b.is_pinned - a.is_pinned || b.updated_at.localeCompare(a.updated_at)).map((l) => lessonJson(l, u));
});
on('POST', '/subjects/:id/lessons', ({ u, p, body }) => {
  if (u.is_student) fail(403, 'Students cannot create lessons.');
  if (!find(db.subjects, p.id)) fail(404, 'Subject not found.');
  const title = String(body.title ?? '').trim();
  if (!title) invalid('title', 'The title field is required.');
  if (title.length > 255) invalid('title', 'The title may not be longer than 255 characters.');
  const gl = body.academic_grade_level_id ?? null, term = body.term_id ?? null;
  if (gl !== null && !find(db.grade_levels, gl)) invalid('academic_grade_level_id', 'The selected grade level is invalid.');
  if (term !== null && !find(db.terms, term)) invalid('term_id', 'The selected term is invalid.');
  const l = { id: nextId('lessons'), subject_id: Number(p.id), user_id: u.id, title, notes: null, icon: null, term_id: term && Number(term),
    grade_level_id: gl && Number(gl), is_private: false, is_pinned: false, borrowed_file_ids: [], created_at: now(), updated_at: now() };
  db.lessons.push(l);
  return reply(201, lessonJson(l, u));
});
const lessonPatch = (key, apply) => on('PATCH', `/lessons/:id/${key}`, ({ u, p, body }) => {
  const l = lessonFor(u, p.id, true);
  apply(l, body);
  touch(l);
  return lessonJson(l, u);
});
lessonPatch('title', (l, body) => {
  const title = String(body.title ?? '').trim();
  if (!title) invalid('title', 'The title field is required.');
  if (title.length > 255) invalid('title', 'The title may not be longer than 255 characters.');
  l.title = title;
});
lessonPatch('visibility', (l, body) => { l.is_private = !!body.is_private; });
lessonPatch('pin', (l, body) => { l.is_pinned = !!body.is_pinned; });
on('DELETE', '/lessons/:id', ({ u, p, ctx }) => {
  const l = lessonFor(u, p.id, true), attempts = lessonAttempts(l).length;
  if (attempts && ctx.query.get('confirmation') !== l.title) {
    invalid('confirmation', `This lesson has ${plural(attempts, 'attempt')}. Type its title "${l.title}" to confirm deleting it.`);
  }
  for (const r of db.reviewers.filter((x) => x.lesson_id === l.id)) removeReviewer(r);
  removeWhere(db.slide_decks, (d) => d.lesson_id === l.id);
  for (const f of ownFiles(l)) removeFile(f);
  removeWhere(db.lessons, (x) => x === l);
  return { message: 'Lesson deleted.' };
});

// Materials and borrowing
on('GET', '/lessons/:id/materials', ({ u, p }) => {
  const l = lessonFor(u, p.id);
  return { uploaded_files: materialsOf(l).map((f) => fileJson(f, l)) };
});
on('POST', '/lessons/:id/materials', ({ u, p, ctx }) => {
  const l = lessonFor(u, p.id, true), limits = db.limits;
  const files = multipart(ctx.raw, ctx.req.headers['content-type']).filter((x) => x.name === 'files[]' && x.filename !== undefined);
  if (!files.length) invalid('files', 'Choose at least one file.');
  if (materialsOf(l).length + files.length > limits.max_files) invalid('files', `A lesson can hold at most ${plural(limits.max_files, 'file')}.`);
  files.forEach((f, i) => {
    if (!limits.allowed_extensions.includes(extOf(f.filename))) invalid(`files.${i}`, `${f.filename}: only ${limits.allowed_extensions.join(', ')} files are accepted.`);
    if (f.data.length > limits.max_kb * 1024) invalid(`files.${i}`, `${f.filename} is larger than ${limits.max_kb} KB.`);
    if (!f.data.length) invalid(`files.${i}`, `${f.filename} is empty.`);
  });
  for (const f of files) {
    db.files.push({ id: nextId('files'), lesson_id: l.id, title: path.basename(f.filename), mime_type: MIME[extOf(f.filename)],
      size_bytes: f.data.length, text: textOf(f.filename, f.data) });
  }
  touch(l);
  return reply(201, { message: `Uploaded ${plural(files.length, 'file')}.`, uploaded_files: materialsOf(l).map((f) => fileJson(f, l)) });
});
on('DELETE', '/lessons/:id/materials/:fileId', ({ u, p }) => {
  const l = lessonFor(u, p.id, true), f = ownFiles(l).find((x) => x.id === Number(p.fileId));
  if (!f) fail(404, 'File not found in this lesson.');
  removeFile(f);
  touch(l);
  return { message: 'File deleted.' };
});
on('GET', '/lessons/:id/borrow-sources', ({ u, p }) => {
  const l = lessonFor(u, p.id);
  return {
    lessons: db.lessons.filter((x) => x.id !== l.id && canSee(u, x) && ownFiles(x).length).map((x) => {
      const files = ownFiles(x);
      return {
        id: x.id, title: x.title, subject: find(db.subjects, x.subject_id)?.name ?? null,
        grade_level: find(db.grade_levels, x.grade_level_id)?.name ?? null, term: find(db.terms, x.term_id)?.name ?? null,
        borrowed_files_count: files.filter((f) => l.borrowed_file_ids.includes(f.id)).length,
        files: files.map((f) => ({ id: f.id, title: f.title, mime_type: f.mime_type, size_bytes: f.size_bytes, already_borrowed: l.borrowed_file_ids.includes(f.id) })),
      };
    }),
  };
});
on('POST', '/lessons/:id/borrowed-files', ({ u, p, body }) => {
  const l = lessonFor(u, p.id, true), ids = [...new Set(Array.isArray(body.file_ids) ? body.file_ids.map(Number) : [])];
  if (!ids.length) invalid('file_ids', 'Choose at least one file to borrow.');
  const files = ids.map((id) => {
    const f = find(db.files, id), src = f && find(db.lessons, f.lesson_id);
    if (!f || src.id === l.id || !canSee(u, src)) invalid('file_ids', `File ${id} cannot be borrowed.`);
    return f;
  });
  const fresh = files.filter((f) => !l.borrowed_file_ids.includes(f.id));
  if (materialsOf(l).length + fresh.length > db.limits.max_files) invalid('file_ids', `A lesson can hold at most ${plural(db.limits.max_files, 'file')}.`);
  l.borrowed_file_ids.push(...fresh.map((f) => f.id));
  if (fresh.length) touch(l);
  const sources = [...new Set(fresh.map((f) => `"${find(db.lessons, f.lesson_id).title}"`))];
  const skipped = files.length - fresh.length;
  return { status: (fresh.length ? `Borrowed ${plural(fresh.length, 'file')} from ${sources.join(' and ')}.` : 'No new files were borrowed.')
    + (skipped ? ` ${plural(skipped, 'file')} already borrowed.` : '') };
});
on('DELETE', '/lessons/:id/borrowed-files/:fileId', ({ u, p }) => {
  const l = lessonFor(u, p.id, true);
  if (!l.borrowed_file_ids.includes(Number(p.fileId))) fail(404, 'That file is not borrowed by this lesson.');
  l.borrowed_file_ids = l.borrowed_file_ids.filter((id) => id !== Number(p.fileId));
  touch(l);
  return { message: 'Borrowed file removed.' };
});

// Reviewers
on('GET', '/lessons/:id/reviewers', ({ u, p }) => {
  const l = lessonFor(u, p.id);
  return db.reviewers.filter((r) => r.lesson_id === l.id).map(reviewerSummary);
});
on('POST', '/lessons/:id/reviewers', ({ u, p, body }) => {
  const l = lessonFor(u, p.id, true), { limits, files } = checkGeneration(u, l, body);
  const sentences = sourceSentences(files);
  const types = Array.isArray(body.question_types) && body.question_types.length ? body.question_types : Object.keys(body.question_counts || {});
  const unknown = types.find((t) => !TYPES[t]);
  if (unknown) invalid('question_types', `Unknown question type "${unknown}".`);
  if (!types.length) invalid('question_types', 'Choose at least one question type.');
  if (body.auto_generate && !limits.can_auto_generate) fail(403, 'Your account cannot auto-generate question counts.');
  const counts = {};
  const auto = Math.ceil(Math.min(Math.max(sentences.length, limits.min_questions), limits.max_questions) / types.length);
  for (const t of types) counts[t] = body.auto_generate ? auto : Math.max(0, Math.floor(Number(body.question_counts?.[t]) || 0));
  const total = Object.values(counts).reduce((s, n) => s + n, 0);
  if (total < limits.min_questions || total > limits.max_questions) {
    invalid('question_counts', `Ask for between ${limits.min_questions} and ${limits.max_questions} questions in all (you asked for ${total}).`);
  }
  const questions = makeQuestions(sentences, counts, !!body.comprehensive).map((q) => ({ id: nextId('questions'), ...q }));
  const n = db.reviewers.filter((r) => r.lesson_id === l.id).length + 1;
  return record(u, db.reviewers, { id: nextId('reviewers'), lesson_id: l.id, user_id: u.id, title: `${l.title}: Reviewer ${n}`,
    grade_level_id: find(db.grade_levels, body.grade_level)?.id ?? l.grade_level_id, created_at: now(), questions });
});
on('GET', '/reviewers/:id', ({ u, p }) => {
  const [r, l] = reviewerFor(u, p.id);
  return { id: r.id, title: r.title, lesson_id: l.id, lesson_title: l.title, question_count: r.questions.length, questions: r.questions.map(questionJson) };
});
on('DELETE', '/reviewers/:id', ({ u, p }) => {
  const [r, l] = reviewerFor(u, p.id);
  if (!canEdit(u, l) && r.user_id !== u.id) fail(403, 'Only the owner of this lesson can delete its reviewers.');
  removeReviewer(r);
  touch(l);
  return { message: 'Reviewer deleted.' };
});
on('GET', '/reviewers/:id/pdf', async ({ u, p }) => {
  const [r] = reviewerFor(u, p.id);
  return reply(200, await reviewerPdf(r), 'application/pdf');
});

// Slide decks
on('GET', '/lessons/:id/slide-decks', ({ u, p }) => {
  const l = lessonFor(u, p.id);
  return db.slide_decks.filter((d) => d.lesson_id === l.id).map(deckSummary);
});
on('POST', '/lessons/:id/slide-decks', ({ u, p, body }) => {
  const l = lessonFor(u, p.id, true), { limits, files } = checkGeneration(u, l, body);
  const count = Math.floor(Number(body.slide_count) || 0);
  if (count < limits.min_slides || count > limits.max_slides) invalid('slide_count', `Ask for between ${limits.min_slides} and ${limits.max_slides} slides.`);
  const sentences = sourceSentences(files);
  const slides = makeSlides(sentences, count, !!body.comprehensive).map((s) => ({ id: nextId('slides'), ...s }));
  return record(u, db.slide_decks, { id: nextId('slide_decks'), lesson_id: l.id, user_id: u.id, title: `${l.title}: Slides`,
    summary: sentences[0], grade_level_id: find(db.grade_levels, body.grade_level)?.id ?? l.grade_level_id, created_at: now(), slides });
});
on('GET', '/slide-decks/:id', async ({ u, p, ctx }) => {
  const [d] = deckFor(u, p.id);
  if ((ctx.req.headers.accept || '').includes(PPTX)) return reply(200, await deckPptx(d), PPTX);
  return { id: d.id, title: d.title, summary: d.summary ?? null, lesson_id: d.lesson_id, slides: d.slides.map((s, i) => ({ ...s, position: i + 1 })) };
});
on('DELETE', '/slide-decks/:id', ({ u, p }) => {
  const [d, l] = deckFor(u, p.id);
  if (!canEdit(u, l) && d.user_id !== u.id) fail(403, 'Only the owner of this lesson can delete its slide decks.');
  removeWhere(db.slide_decks, (x) => x === d);
  touch(l);
  return { message: 'Slide deck deleted.' };
});

// Attempts
on('POST', '/reviewers/:id/attempts', ({ u, p, body }) => {
  const [r] = reviewerFor(u, p.id);
  if (body.answers == null || typeof body.answers !== 'object') invalid('answers', 'The answers field is required.');
  const a = { id: nextId('attempts'), user_id: u.id, reviewer_id: r.id, taken_at: now(), answers: grade(r, body.answers) };
  db.attempts.push(a);
  return reply(201, attemptJson(a));
});
on('GET', '/attempts', ({ u }) => db.attempts.filter((a) => a.user_id === u.id)
  .sort((a, b) => b.taken_at.localeCompare(a.taken_at) || b.id - a.id).map(attemptJson));
on('GET', '/attempts/:id', ({ u, p }) => {
  const a = find(db.attempts, p.id);
  if (!a || a.user_id !== u.id) fail(404, 'Attempt not found.');
  return attemptJson(a);
});
on('POST', '/attempt-answers/:id/self-assess', ({ u, p, body }) => {
  const a = db.attempts.find((x) => x.user_id === u.id && x.answers.some((y) => y.id === Number(p.id)));
  if (!a) fail(404, 'Answer not found.');
  const ans = a.answers.find((y) => y.id === Number(p.id));
  const q = find(db.reviewers, a.reviewer_id).questions.find((x) => x.id === ans.question_id);
  if (TYPES[q.type]?.[2]) fail(422, 'This answer was graded automatically.');
  if (typeof body.got_it_right !== 'boolean') invalid('got_it_right', 'Say whether you got it right (true or false).');
  selfAssess(ans, body.got_it_right);
  return attemptJson(a);
});

// Answer key
on('POST', '/reviewers/:id/answer-key/send', ({ u, p }) => {
  const [, key] = teacherKey(u, p.id);
  const code = String(crypto.randomInt(0, 1e6)).padStart(6, '0');
  answerKeys.set(key, { code, verified: false });
  console.log(`answer-key code for ${u.email}: ${code}`);
  return { message: 'We sent a code to your e-mail.', email: u.email };
});
on('POST', '/reviewers/:id/answer-key/verify', ({ u, p, body }) => {
  const [, key] = teacherKey(u, p.id), entry = answerKeys.get(key);
  if (!entry) fail(422, 'Request a code first.');
  entry.verified ||= String(body.code ?? '').trim() === entry.code;
  return entry.verified ? { verified: true } : { verified: false, message: 'That code is not correct.' };
});
on('GET', '/reviewers/:id/answer-key/content', ({ u, p }) => {
  const [r, key] = teacherKey(u, p.id);
  if (!answerKeys.get(key)?.verified) fail(403, 'Verify the answer-key code first.');
  return { answers: r.questions.map((q) => ({ question_id: q.id, correct_answer: q.correct_answer, explanation: q.explanation ?? null })) };
});

// --- server

async function handle(req, ctx) {
  const { pathname } = ctx.url;
  if (req.method === 'GET' && pathname === release.file) return reply(200, release.bytes, 'application/vnd.android.package-archive');
  const avatar = req.method === 'GET' && /^\/storage\/avatars\/([\w.-]+)$/.exec(pathname);
  if (avatar) {
    const img = avatars.get(avatar[1]) || fail(404, 'Not found.');
    return reply(200, img.bytes, img.type);
  }
  if (!pathname.startsWith('/api')) fail(404, 'Not found.');
  const sub = pathname.slice(4).replace(/\/+$/, '');
  const method = req.method === 'POST' && req.headers['x-http-method-override'] ? req.headers['x-http-method-override'].toUpperCase() : req.method;
  let allowed = false;
  for (const r of routes) {
    const m = r.re.exec(sub);
    if (!m) continue;
    if (r.method !== method) { allowed = true; continue; }
    ctx.token = /^Bearer (.+)$/.exec(req.headers.authorization || '')?.[1];
    const u = find(db.users, tokens.get(ctx.token));
    if (!r.open && !u) fail(401, 'Unauthenticated.');
    let body = {};
    if (/json/.test(req.headers['content-type'] || '') && ctx.raw.length) {
      try { body = JSON.parse(ctx.raw.toString('utf8')); } catch { fail(400, 'The request body is not valid JSON.'); }
    }
    return r.fn({ u, p: m.groups || {}, body: body || {}, ctx });
  }
  fail(allowed ? 405 : 404, allowed ? 'Method not allowed.' : 'Not found.');
}

http.createServer(async (req, res) => {
  const chunks = [];
  let size = 0;
  for await (const c of req) { size += c.length; if (size <= 30 * 1024 * 1024) chunks.push(c); }
  const url = new URL(req.url, 'http://localhost');
  const ctx = { req, url, query: url.searchParams, raw: Buffer.concat(chunks), origin: `http://${req.headers.host || `127.0.0.1:${PORT}`}` };
  let out;
  try {
    if (size > 30 * 1024 * 1024) fail(413, 'The request is too large.');
    out = await handle(req, ctx);
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    out = reply(e.status || 500, { message: e instanceof HttpError ? e.message : 'Server error.', ...(e.errors && { errors: e.errors }) });
  }
  if (!out?.raw) out = reply(200, out);
  const body = out.type ? out.body : Buffer.from(JSON.stringify(out.body));
  res.writeHead(out.status, { 'Content-Type': out.type || 'application/json', 'Content-Length': body.length });
  res.end(body);
  console.log(`${req.method} ${url.pathname}${url.search} -> ${out.status}`);
}).listen(PORT, '127.0.0.1', () => {
  console.log(`Reviewer API stand-in listening on http://127.0.0.1:${PORT}/api`);
  console.log(`update: ${release.available ? `${release.version_name} (${release.version_code})${release.mandatory ? ', mandatory' : ''}` : 'none offered'}`);
});
