'use strict';
// The app's screen: picks on a number grid, the local /api/ answers, and the app's native actions
// as plain /app-action/ links. MainActivity reads window.AppUiState and sends native-resume and
// native-data-changed events.
(function () {
  const SCREENS = ['home', 'saved', 'guide', 'fortune'];
  const SYNC = {
    current: '최신 회차까지 반영됨',
    waiting: '새 회차 확인 대기 중',
    waiting_prizes: '당첨금 확정 대기 중',
    checking: '새 자료 확인 중',
    error: '새 자료를 확인하지 못했어요'
  };
  // Messages for [changed, unchanged, cancelled].
  const OUTCOMES = {
    save: ['번호를 저장했어요.', '이미 저장된 번호예요.', '저장을 취소했어요.'],
    delete: ['저장한 번호를 지웠어요.', '이미 지워진 번호예요.', '삭제를 취소했어요.']
  };
  const $ = (id) => document.getElementById(id);
  let picks = [];
  let resultOpen = false;
  let metaTimer = 0;
  let noticeTimer = 0;

  function el(tag, text, className) {
    const node = document.createElement(tag);
    if (text !== undefined) node.textContent = text;
    if (className) node.className = className;
    return node;
  }

  function link(href, text, className) {
    const node = el('a', text, className);
    node.href = href;
    return node;
  }

  function ball(number) {
    return el('span', String(number), 'ball b' + Math.ceil(number / 10));
  }

  function balls(numbers) {
    const row = el('div');
    numbers.forEach((number) => row.append(ball(number)));
    return row;
  }

  function won(amount) {
    return amount === null ? '당첨금 미확정' : amount.toLocaleString('ko-KR') + '원';
  }

  function ascending(numbers) {
    return numbers.slice().sort((a, b) => a - b).join(',');
  }

  function notice(text) {
    const box = $('notice');
    box.textContent = text;
    box.hidden = false;
    clearTimeout(noticeTimer);
    noticeTimer = setTimeout(() => { box.hidden = true; }, 4000);
  }

  async function api(path) {
    const response = await fetch(path, { cache: 'no-store' });
    let body = null;
    try {
      body = await response.json();
    } catch (ignored) {
      // An answer that isn't JSON gets the general message below.
    }
    if (!response.ok || !body) {
      throw new Error(body && body.error ? body.error : '자료를 불러오지 못했어요.');
    }
    return body;
  }

  // Draws the answer of path into box, or the answer's error message.
  async function load(box, path, draw) {
    box.replaceChildren(el('p', '불러오는 중…', 'muted'));
    try {
      const data = await api(path);
      box.replaceChildren();
      draw(data, box);
    } catch (error) {
      box.replaceChildren(el('p', error.message, 'error'));
    }
  }

  function screen() {
    const name = location.hash.slice(1);
    return SCREENS.includes(name) ? name : 'home';
  }

  function show() {
    const name = screen();
    SCREENS.forEach((id) => { $(id).hidden = id !== name; });
    reload(name);
  }

  function reload(name) {
    if (name === 'home') {
      loadMeta();
      load($('ads'), '/api/ads/home', drawAds);
    } else if (name === 'saved') {
      load($('tickets'), '/api/native/saved', drawSaved);
      load($('alerts'), '/api/native/alerts', drawAlerts);
    } else if (name === 'guide') {
      load($('speetto'), '/api/speetto', drawSpeetto);
    } else {
      load($('card'), '/api/fortune', drawCard);
    }
  }

  function loadMeta() {
    clearTimeout(metaTimer);
    load($('latest'), '/api/meta', drawMeta);
  }

  function drawMeta(meta, box) {
    const last = meta.last;
    const numbers = balls(last.numbers);
    numbers.append(el('span', '+', 'plus'), ball(last.bonus));
    const sync = meta.sync;
    const checked = sync.checked_at ? ' · ' + new Date(sync.checked_at).toLocaleString('ko-KR') + ' 확인' : '';
    box.append(el('h2', last.round + '회 당첨 번호 (' + last.date + ')'), numbers,
      el('p', '1등 ' + won(last.prizes[0])),
      el('p', '저장된 회차 ' + meta.count + '개 · ' + (SYNC[sync.state] || sync.state) + checked, 'muted'));
    if (sync.state === 'checking') metaTimer = setTimeout(loadMeta, 3000);
  }

  function drawAds(ads, box) {
    if (!ads.items.length) box.append(el('p', '표시할 상품이 없어요.', 'muted'));
    const list = el('ul', undefined, 'links');
    ads.items.forEach((item) => {
      const row = el('li');
      row.append(link(item.url, item.title));
      list.append(row);
    });
    box.append(list);
  }

  function drawPicks() {
    document.querySelectorAll('#grid button').forEach((button) => {
      const on = picks.includes(Number(button.dataset.number));
      button.classList.toggle('on', on);
      button.setAttribute('aria-pressed', String(on));
    });
    $('picked').textContent = picks.length
      ? '고른 번호 ' + picks.length + '/6: ' + ascending(picks).split(',').join(' ')
      : '번호 6개를 고르세요.';
    const save = $('save');
    save.hidden = picks.length !== 6;
    if (picks.length === 6) save.href = '/app-action/save?numbers=' + ascending(picks);
  }

  function setPicks(numbers) {
    picks = numbers;
    closeResult();
    drawPicks();
  }

  function toggle(number) {
    if (picks.includes(number)) setPicks(picks.filter((n) => n !== number));
    else if (picks.length >= 6) notice('번호는 6개까지 고를 수 있어요.');
    else setPicks(picks.concat(number));
  }

  async function random() {
    const fixed = picks.length < 6 ? ascending(picks) : '';
    try {
      setPicks((await api('/api/generate?fixed=' + fixed)).numbers);
    } catch (error) {
      notice(error.message);
    }
  }

  function check() {
    const box = $('result');
    box.hidden = false;
    resultOpen = true;
    load(box, '/api/analyze?numbers=' + ascending(picks), drawResult);
  }

  function closeResult() {
    $('result').hidden = true;
    resultOpen = false;
  }

  function drawResult(report, box) {
    const close = el('button', '닫기');
    close.type = 'button';
    close.addEventListener('click', closeResult);
    box.append(el('h2', '1회부터 ' + report.last_round + '회까지 ' + report.count + '번의 추첨 결과'));
    const counts = el('ul');
    for (let rank = 1; rank <= 5; rank++) {
      counts.append(el('li', rank + '등 ' + report.counts[rank] + '번 · ' +
        won(report.prize_by_rank[rank])));
    }
    counts.append(el('li', '낙첨 ' + report.counts['0'] + '번'));
    box.append(counts, el('p', '당첨금 합계(세전) ' + won(report.prize_total), 'lucky'));
    if (!report.wins.length) box.append(el('p', '당첨된 회차가 없어요.', 'muted'));
    report.wins.forEach((win) => {
      const row = el('div', undefined, 'row');
      row.append(el('div', win.round + '회 (' + win.date + ') ' + win.rank + '등 · ' + won(win.prize_won)),
        balls(win.numbers));
      box.append(row);
    });
    box.append(close);
  }

  function drawSaved(saved, box) {
    if (!saved.tickets.length) box.append(el('p', '저장한 번호가 없어요.', 'muted'));
    saved.tickets.forEach((ticket, i) => {
      const row = el('div', undefined, 'row');
      row.append(balls(ticket),
        el('span', new Date(saved.savedAt[i]).toLocaleString('ko-KR') + ' 저장 ', 'muted'),
        link('/app-action/delete?numbers=' + ascending(ticket), '삭제'));
      box.append(row);
    });
  }

  function drawAlerts(alerts, box) {
    const state = (on, allowed) => (on ? '켜짐' : '꺼짐') +
      (allowed ? ' · 알림 허용됨' : ' · 휴대폰 설정에서 알림이 꺼져 있어요');
    box.append(el('p', '오늘의 운세: ' + state(alerts.daily, alerts.canDaily)),
      el('p', '저장 번호 당첨 결과: ' + state(alerts.weekly, alerts.canWeekly)));
  }

  function drawCard(card, box) {
    const lucky = el('p', '행운의 숫자 ', 'lucky');
    lucky.append(ball(card.number));
    box.append(el('p', card.date + ' 오늘의 운세', 'muted'), el('h2', card.headline),
      el('p', card.text), lucky);
  }

  function drawSpeetto(status, box) {
    box.append(el('p', status.updated + ' 기준', 'muted'));
    status.games.forEach((game) => {
      const row = el('div', undefined, 'row');
      row.append(el('div', game.name + ' 제' + game.round + '회 · 1등 남은 매수 ' + game.first_left + '장'),
        link(game.url, game.name + ' 안내'));
      box.append(row);
    });
  }

  for (let number = 1; number <= 45; number++) {
    const button = el('button', String(number));
    button.type = 'button';
    button.dataset.number = String(number);
    button.addEventListener('click', () => toggle(number));
    $('grid').append(button);
  }
  $('random').addEventListener('click', random);
  $('check').addEventListener('click', check);
  $('clear').addEventListener('click', () => setPicks([]));

  window.AppUiState = {
    snapshot() {
      return { screen: screen(), picks: picks.slice(), result: resultOpen };
    },
    restore(state) {
      if (!state || !Array.isArray(state.picks)) return;
      setPicks(state.picks.filter((n, i, all) =>
        Number.isInteger(n) && n >= 1 && n <= 45 && all.indexOf(n) === i).slice(0, 6));
      if (SCREENS.includes(state.screen) && state.screen !== screen()) location.replace('#' + state.screen);
      if (state.result && picks.length === 6) check();
    },
    backReport() {
      if (!resultOpen) return false;
      closeResult();
      return true;
    }
  };

  addEventListener('hashchange', show);
  addEventListener('native-resume', () => reload(screen()));
  addEventListener('native-data-changed', (event) => {
    const detail = event.detail || {};
    const texts = OUTCOMES[detail.action];
    if (texts) notice(detail.ok === false ? texts[2] : detail.changed ? texts[0] : texts[1]);
    if (screen() === 'saved') reload('saved');
  });

  drawPicks();
  show();
})();
